/*
 * A Runnable that replaces the track-info progress dialog with the track-info dialog, filled from
 * the AudioItem alone. The title and location come from the item; the genre, artist, album and
 * comment fields are blanked.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Shows the same dialog with no track info. Unlike the listener, resetTrackInfoDialog runs here before the
 * fields are set.
 */
final class TrackDialogRunnable implements Runnable {
    final Audioplayer_1598603863_64866d6a8a outer;
    final AudioItem item;
    TrackDialogRunnable
            (Audioplayer_1598603863_64866d6a8a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
        outer.trackInfoLocation = item.location;
        outer.trackInfoGenre = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoComment = "";
        outer.trackInfoTitle = item.title;
        // All the fields must be set before updateTrackInfo runs and before showDialog opens the
        // dialog.
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
