/*
 * Forwards a track loader's success result, together with the item it was created for, to the
 * owner's static handler, and keeps selected error messages on the owner.
 */
package com.fennora.lagudjtrukoleng2020offline;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1598603863_64866d6a8a owner;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1598603863_64866d6a8a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult result) {
        Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(owner, item, result);
    }

    @Override
    public final void onTrackError(final String error, final int errorCode) {
        // Only the messages of error codes -3 and -1 are kept
        if (errorCode == TrackLoader.ERROR_NO_CONNECTION
                || errorCode == TrackLoader.ERROR_FILE) {
            // Other error codes are ignored, so any earlier trackErrorMessage stays in place.
            owner.trackErrorMessage = error;
        }
    }
}
