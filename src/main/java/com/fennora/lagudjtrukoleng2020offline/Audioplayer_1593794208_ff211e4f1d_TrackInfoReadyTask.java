package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fallback that opens dialog 2 showing only the item's title and location, with every tag field blank.
 */
final class Audioplayer_1593794208_ff211e4f1d_TrackInfoReadyTask
    implements Runnable
{

    final AudioItem val$item;
    final Audioplayer_1598603863_64866d6a8a this$0;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1598603863_64866d6a8a.hideTrackInfoProgress(this$0);
        // Here resetTrackInfoDialog runs before the fields are set, whereas the track-info listener calls
        // it afterward.
        Audioplayer_1598603863_64866d6a8a.resetTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$item.location;
        Audioplayer_1598603863_64866d6a8a.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
