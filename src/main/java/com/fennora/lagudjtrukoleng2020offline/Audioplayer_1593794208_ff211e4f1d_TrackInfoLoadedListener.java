package com.fennora.lagudjtrukoleng2020offline;

final class Audioplayer_1593794208_ff211e4f1d_TrackInfoLoadedListener implements TrackInfoListener {

    final AudioItem val$item;
    final Audioplayer_1598603863_64866d6a8a this$0;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 opens. Title and location always come from the item,
        // not from the track info.
        this$0.removeDialog(3);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog. Artist, album and genre are blanked so no values
        // from an earlier track remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.location;
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
