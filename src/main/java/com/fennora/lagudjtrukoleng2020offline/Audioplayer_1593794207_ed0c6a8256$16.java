package com.fennora.lagudjtrukoleng2020offline;

/**
 * Playback callback bound to one AudioItem. A loaded track is passed on together with that item.
 */
final class Audioplayer_1593794207_ed0c6a8256$16 implements TrackLoader.PlaybackCallback
{

	@Override
	public final void onLoaded(LoadedTrack loadedtrack)
	{
		Audioplayer_1593794207_ed0c6a8256.access$3300(outer, item, loadedtrack);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message on outer; every other code is ignored.
		if (i == -3 || i == -1)
		{
			outer.errorMessage = s;
			return;
		} else
		{
			return;
		}
	}

	Audioplayer_1593794207_ed0c6a8256$16(Audioplayer_1593794207_ed0c6a8256 audioplayer_1593794207_ed0c6a8256, AudioItem audioitem)
	{
		outer = audioplayer_1593794207_ed0c6a8256;
		item = audioitem;
	}

	final Audioplayer_1593794207_ed0c6a8256 outer;
	final AudioItem item;
}
