/*
 * Holds the activity and the item being loaded, so that both reach handleTrackLoaded together.
 * There a null result falls back to toasting the message kept here.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Load callback for one item. A result is handed to the outer object. Only error codes -3 and -1
 * keep their message, and all other codes are ignored.
 */
final class Audioplayer_1593794208_3045cc5725_TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1598603863_64866d6a8a outer;
    final AudioItem item;
    Audioplayer_1593794208_3045cc5725_TrackLoadCallback
            (Audioplayer_1598603863_64866d6a8a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(outer, item, trackResult);
    }

    @Override
    public final void onTrackError(String message, int code) {
        if (code == TrackLoader.ERROR_NO_CONNECTION || code == TrackLoader.ERROR_FILE) {
            // A later qualifying error replaces the stored message; playTrack clears it before
            // each new load.
            outer.trackErrorMessage = message;
        }
    }
}
