package com.fennora.lagudjtrukoleng2020offline;

final class Audioplayer_1593794208_ff211e4f1d$17 implements TrackInfoListener {

    final AudioItem val$item;
    final Audioplayer_1593794208_ff211e4f1d this$0;

    Audioplayer_1593794208_ff211e4f1d$17(Audioplayer_1593794208_ff211e4f1d player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 opens. Title and path always come from the item,
        // not from the track info.
        this$0.removeDialog(3);
        Audioplayer_1593794208_ff211e4f1d.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still opens the dialog. Artist, album and year are blanked so no values
        // from an earlier track remain.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1593794208_ff211e4f1d.access$5100(this$0);
        this$0.showingInfo = true;
        Audioplayer_1593794208_ff211e4f1d.access$5500(this$0);
        this$0.showDialog(2);
    }
}
