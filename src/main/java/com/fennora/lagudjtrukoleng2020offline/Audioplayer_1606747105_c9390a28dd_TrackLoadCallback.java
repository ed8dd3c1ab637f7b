/*
 * Connects one load to the activity. The result goes to handleTrackLoaded with the item, which
 * plays it or, when the result is null, toasts the message stored by onTrackError.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Load callback for a track that records resolver errors on the activity.
 */
final class Audioplayer_1606747105_c9390a28dd_TrackLoadCallback implements TrackLoader.LoadCallback
	{
	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;
    Audioplayer_1606747105_c9390a28dd_TrackLoadCallback(Audioplayer_1598603863_64866d6a8a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void onTrackLoaded(TrackResult result)
	{
		Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(outer, item, result);
	}

	@Override
	public final void onTrackError(String message, int code)
	{
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(code == TrackLoader.ERROR_NO_CONNECTION || code == TrackLoader.ERROR_FILE)
		{
			// Replaces any earlier message; playTrack resets it to null before each load.
			outer.trackErrorMessage = message;
		}
	}
	}
