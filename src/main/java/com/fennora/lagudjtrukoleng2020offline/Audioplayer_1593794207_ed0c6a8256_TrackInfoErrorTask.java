/*
 * Removes the track info progress dialog from the player activity and shows a long toast; since it
 * touches dialogs and shows a toast, it has to run on the main thread.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1593794207_ed0c6a8256_TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1593794207_ed0c6a8256_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a player)
	{
		outer = player;
	}

	final Audioplayer_1598603863_64866d6a8a outer;
}
