/*
 * Opens the track info dialog for an item whose lookup gave no tag data, so the composed text can
 * hold only the location line. Because it removes and shows dialogs, it must run on the activity's
 * UI thread.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Shows dialog 2 with only the item's title and location, and blanks every other info field.
 * Unlike the listener version, resetTrackInfoDialog runs before the fields are set.
 */
final class Audioplayer_1593794208_2a80f3355b_TrackInfoReadyTask implements Runnable {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    Audioplayer_1593794208_2a80f3355b_TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(this.owner);
        // The order is harmless: removeDialog only drops the cached dialog, and onCreateDialog
        // reads the fields later, inside showDialog.
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(this.owner);
        // Set before showDialog, because onCreateDialog builds nothing for the info dialog while
        // this flag is false.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
