package com.fennora.lagudjtrukoleng2020offline;

/**
 * Fallback that opens dialog 2 showing only the item's title and path, with every tag field blank.
 */
final class Audioplayer_1593794208_ff211e4f1d$18
    implements Runnable
{

    final AudioItem val$item;
    final Audioplayer_1593794208_ff211e4f1d this$0;

    Audioplayer_1593794208_ff211e4f1d$18(Audioplayer_1593794208_ff211e4f1d player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1593794208_ff211e4f1d.access$5300(this$0);
        // Here access$5500 runs before the fields are set, whereas the track-info listener calls
        // it afterward.
        Audioplayer_1593794208_ff211e4f1d.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1593794208_ff211e4f1d.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
