package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. A duration of 1 equals Toast.LENGTH_LONG.
 */
final class Audioplayer_1593794207_ed0c6a8256_TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1593794207_ed0c6a8256_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a player)
	{
		outer = player;
	}

	final Audioplayer_1598603863_64866d6a8a outer;
}
