package com.fennora.lagudjtrukoleng2020offline;

/**
 * A load callback tied to one item; it hands each result to the player along with that item.
 */
final class Audioplayer_1593794208_ff211e4f1d$16 implements TrackLoader.LoadCallback {

    final AudioItem val$item;
    final Audioplayer_1593794208_ff211e4f1d this$0;

    Audioplayer_1593794208_ff211e4f1d$16(Audioplayer_1593794208_ff211e4f1d player, AudioItem item)
    {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audioplayer_1593794208_ff211e4f1d.access$3300(this$0, val$item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message; all other codes are dropped.
        if(i == -3 || i == -1) {
        	this$0.lastStatusMessage = s;
        }
    }
}
