/*
 * Fallback that shows the track info dialog for an audio item using only its title and location,
 * with artist, album, genre and comment left empty.
 */
package com.fennora.lagudjtrukoleng2020offline;

final class TrackInfoReadyTask implements Runnable {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);

        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(owner);
        // Unlike the loaded listener, this resets the dialog before the fields are filled and
        // before trackInfoReady is set.
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;

        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(owner);

        owner.trackInfoReady = true;

        owner.showDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO);
    }
}
