/*
 * Connects a track load to the player: a loaded track goes to the player's static
 * handleTrackLoaded with the item this callback was built for, and an error of either of two kinds
 * only records its message on the player.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * Playback callback bound to one AudioItem. A loaded track is passed on together with that item.
 */
final class Audioplayer_1593794207_ed0c6a8256_TrackLoadCallback implements TrackLoader.LoadCallback
{

	@Override
	public final void onTrackLoaded(TrackResult loadedtrack)
	{
		Audioplayer_1598603863_64866d6a8a.handleTrackLoaded(outer, item, loadedtrack);
	}

	@Override
	public final void onTrackError(String message, int code)
	{
		// Only codes -3 and -1 store the message on outer; every other code is ignored.
		if (code == TrackLoader.ERROR_NO_CONNECTION || code == TrackLoader.ERROR_FILE)
		{
			// Only the message is stored, replacing any earlier one; nothing is shown from here.
			outer.trackErrorMessage = message;
		}
	}

	Audioplayer_1593794207_ed0c6a8256_TrackLoadCallback(Audioplayer_1598603863_64866d6a8a player, AudioItem audioitem)
	{
		outer = player;
		item = audioitem;
	}

	final Audioplayer_1598603863_64866d6a8a outer;
	final AudioItem item;
}
