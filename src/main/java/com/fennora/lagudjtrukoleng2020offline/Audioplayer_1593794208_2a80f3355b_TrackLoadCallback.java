/*
 * Bridges one track load to the owner activity. A result, null or not, goes to handleTrackLoaded
 * with the bound item, and certain error messages are kept on the owner for that method to toast.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Load callback bound to one item. A loaded result is handed to the owner together with that item.
 */
final class Audioplayer_1593794208_2a80f3355b_TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    Audioplayer_1593794208_2a80f3355b_TrackLoadCallback(Audioplayer_1598603863_64866d6a8a player, AudioItem audioItem) {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(this.owner, this.item, trackResult);
    }

    @Override
    public final void onTrackError(String message, int status) {
        // Only statuses -3 and -1 keep the message as the owner's last error. Other messages are
        // dropped.
        if (status == TrackLoader.ERROR_NO_CONNECTION || status == TrackLoader.ERROR_FILE) {
            // Overwrites any earlier message; handleTrackLoaded shows it only when the result
            // later arrives as null.
            this.owner.trackErrorMessage = message;
        }
    }
}
