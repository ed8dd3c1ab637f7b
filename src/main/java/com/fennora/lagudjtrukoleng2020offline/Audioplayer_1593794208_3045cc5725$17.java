package com.fennora.lagudjtrukoleng2020offline;

final class Audioplayer_1593794208_3045cc5725$17 implements TrackInfoListener {
    final Audioplayer_1593794208_3045cc5725 outer;
    final AudioItem item;
    Audioplayer_1593794208_3045cc5725$17 (Audioplayer_1593794208_3045cc5725 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1593794208_3045cc5725.access$5300(outer);

        outer.path = item.path;

        if (null != trackInfo) {
            outer.title = trackInfo.title;
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
        } else {
            outer.title = "";
            outer.artist = "";
            outer.album = "";
        }
        outer.extra = "";
        outer.name = item.name;
        Audioplayer_1593794208_3045cc5725.access$5100(outer);
        outer.infoLoaded = true;
        Audioplayer_1593794208_3045cc5725.access$5500(outer);
        outer.showDialog(2);
    }
}
