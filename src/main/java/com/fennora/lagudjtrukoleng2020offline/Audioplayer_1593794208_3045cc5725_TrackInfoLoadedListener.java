/*
 * Fills the activity's track-info fields from a lookup result and opens the info dialog. Title and
 * location come from the item, artist, album and genre come from the result or are blank when it
 * is null, and the comment is always blank. It must run on the UI thread because it removes and
 * shows dialogs.
 */
package com.fennora.lagudjtrukoleng2020offline;

final class Audioplayer_1593794208_3045cc5725_TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1598603863_64866d6a8a outer;
    final AudioItem item;
    Audioplayer_1593794208_3045cc5725_TrackInfoLoadedListener (Audioplayer_1598603863_64866d6a8a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(outer);

        outer.trackInfoLocation = item.location;

        if (null != trackInfo) {
            outer.trackInfoGenre = trackInfo.genre;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoGenre = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoTitle = item.title;
        // Composes trackInfoText only after all fields are set; empty fields produce no line.
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(outer);
        outer.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
