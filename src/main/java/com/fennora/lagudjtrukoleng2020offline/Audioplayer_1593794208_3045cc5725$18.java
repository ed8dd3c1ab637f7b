package com.fennora.lagudjtrukoleng2020offline;

/**
 * Shows the same dialog with no track info. Unlike the listener, access$5500 runs here before the
 * fields are set.
 */
final class TrackDialogRunnable implements Runnable {
    final Audioplayer_1593794208_3045cc5725 outer;
    final AudioItem item;
    TrackDialogRunnable
            (Audioplayer_1593794208_3045cc5725 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1593794208_3045cc5725.access$5300(outer);
        Audioplayer_1593794208_3045cc5725.access$5500(outer);
        outer.path = item.path;
        outer.title = "";
        outer.artist = "";
        outer.album = "";
        outer.extra = "";
        outer.name = item.name;
        Audioplayer_1593794208_3045cc5725.access$5100(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
