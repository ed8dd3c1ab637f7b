/*
 * Runs on the UI thread after a lookup that produced no tags. It clears the progress state and
 * reuses the owner's compose-and-show steps with blank tag fields.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fallback that opens dialog 2 showing only the item's title and location, with every tag field blank.
 */
final class Audioplayer_1593794208_ff211e4f1d_TrackInfoReadyTask
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1598603863_64866d6a8a owner;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a player, AudioItem item)
    {
        this.owner = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(owner);
        // Here resetTrackInfoDialog runs before the fields are set, whereas the track-info listener calls
        // it afterward.
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(owner);
        // Either order gives the same dialog, because every field is set before showDialog calls
        // onCreateDialog.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        // With every tag blank, the composed text holds just the location line, or nothing when
        // the location is empty.
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
