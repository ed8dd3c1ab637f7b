/*
 * Takes a track-info result on the UI thread and turns it into the activity's info dialog. Fields
 * are written to the owner and composed into trackInfoText, and the cached dialog is dropped so
 * showDialog builds it from the new values.
 */
package com.fennora.lagudjtrukoleng2020offline;

final class Audioplayer_1593794208_ff211e4f1d_TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1598603863_64866d6a8a owner;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a player, AudioItem item)
    {
        this.owner = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 opens. Title and location always come from the item,
        // not from the track info.
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        // Clears the owner's lookup reference so the next request from the context menu can start
        // a lookup.
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and genre are blanked so no values
        // from an earlier track remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoGenre = trackinfo.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(owner);
        // Must be true before showDialog, because onCreateDialog returns no dialog for id 2 while
        // it is false.
        owner.trackInfoReady = true;
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(owner);
        owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
