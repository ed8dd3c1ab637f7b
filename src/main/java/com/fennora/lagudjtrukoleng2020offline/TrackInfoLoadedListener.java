/*
 * Receives the result of a track info lookup for one audio item, fills the owner's track info
 * fields and then shows the track info dialog. The item supplies the title and location, and the
 * lookup result supplies the artist, album and genre.
 */
package com.fennora.lagudjtrukoleng2020offline;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);

        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(owner);

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and genre cleared to empty
        // strings so that no earlier track's values remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }

        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;

        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(owner);

        owner.trackInfoReady = true;

        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(owner);
        owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
