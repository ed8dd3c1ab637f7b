package com.fennora.lagudjtrukoleng2020offline;

/**
 * Closes dialog 3, fills the owner's info fields from the item and its track info, then shows
 * dialog 2.
 */
final class Audioplayer_1593794208_2a80f3355b$17 implements TrackInfoListener {
    final Audioplayer_1593794208_2a80f3355b owner;
    final AudioItem item;

    Audioplayer_1593794208_2a80f3355b$17(Audioplayer_1593794208_2a80f3355b audioplayer_1593794208_2a80f3355b, AudioItem audioItem) {
        this.owner = audioplayer_1593794208_2a80f3355b;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1593794208_2a80f3355b.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // Null info still opens the dialog, with artist, album and genre left blank. The comment
        // field is always blank.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoFileName = this.item.fileName;
        Audioplayer_1593794208_2a80f3355b.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1593794208_2a80f3355b.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
