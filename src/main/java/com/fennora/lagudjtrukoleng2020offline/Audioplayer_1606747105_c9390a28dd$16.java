package com.fennora.lagudjtrukoleng2020offline;

/**
 * Load callback for a track that records resolver errors on the activity.
 */
final class Audioplayer_1606747105_c9390a28dd$16 implements TrackResolver.LoadCallback
	{
	final Audioplayer_1606747105_c9390a28dd outer;
	final AudioItem item;
    Audioplayer_1606747105_c9390a28dd$16(Audioplayer_1606747105_c9390a28dd activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

	@Override
	public final void onLoaded(TrackResult result)
	{
		Audioplayer_1606747105_c9390a28dd.onTrackResolved(outer, item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(code == -3 || code == -1)
		{
			outer.errorMessage = message;
		}
	}
	}
