/*
 * Turns a finished track-info lookup into the activity's info dialog. It writes the owner's
 * trackInfo fields, has the owner compose trackInfoText from them, then rebuilds and opens the
 * dialog. Because it removes and shows dialogs, it must run on the activity's UI thread.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Closes dialog 3, fills the owner's info fields from the item and its track info, then shows
 * dialog 2.
 */
final class Audioplayer_1593794208_2a80f3355b_TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    Audioplayer_1593794208_2a80f3355b_TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        // Clears the owner's lookup-thread reference, so showTrackInfo will accept a new request.
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null info still opens the dialog, with artist, album and genre left blank. The comment
        // field is always blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        // Must come after every field write, because the dialog text is built from the fields as
        // they are at this call.
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(this.owner);
        this.owner.trackInfoReady = true;
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(this.owner);
        this.owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
