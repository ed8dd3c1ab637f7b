/*
 * Reports the outcome of one track load back to the player. Errors with the two listed codes leave
 * their message on the player, and handleTrackLoaded shows it if the result comes back null.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * A load callback tied to one item; it hands each result to the player along with that item.
 */
final class Audioplayer_1593794208_ff211e4f1d_TrackLoadCallback implements TrackLoader.LoadCallback {

    final AudioItem item;
    final Audioplayer_1598603863_64866d6a8a owner;

    Audioplayer_1593794208_ff211e4f1d_TrackLoadCallback(Audioplayer_1598603863_64866d6a8a player, AudioItem item)
    {
        this.owner = player;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        // A null result is passed through too; handleTrackLoaded decides between playing and
        // toasting.
        Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(owner, item, trackresult);
    }

    @Override
    public final void onTrackError(String message, int code)
    {
        // Only status codes -3 and -1 keep their message; all other codes are dropped.
        if(code == TrackLoader.ERROR_NO_CONNECTION || code == TrackLoader.ERROR_FILE) {
        	owner.trackErrorMessage = message;
        }
    }
}
