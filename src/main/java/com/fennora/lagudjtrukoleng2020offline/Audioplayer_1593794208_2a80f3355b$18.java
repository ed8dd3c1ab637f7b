package com.fennora.lagudjtrukoleng2020offline;

/**
 * Shows dialog 2 with only the item's title and file name, and blanks every other info field.
 * Unlike the listener version, access$5500 runs before the fields are set.
 */
final class Audioplayer_1593794208_2a80f3355b$18 implements Runnable {
    final Audioplayer_1593794208_2a80f3355b owner;
    final AudioItem item;

    Audioplayer_1593794208_2a80f3355b$18(Audioplayer_1593794208_2a80f3355b audioplayer_1593794208_2a80f3355b, AudioItem audioItem) {
        this.owner = audioplayer_1593794208_2a80f3355b;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1593794208_2a80f3355b.access$5300(this.owner);
        Audioplayer_1593794208_2a80f3355b.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoFileName = this.item.fileName;
        Audioplayer_1593794208_2a80f3355b.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
