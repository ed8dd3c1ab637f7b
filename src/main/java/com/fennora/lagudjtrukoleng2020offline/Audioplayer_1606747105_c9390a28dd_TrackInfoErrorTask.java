/*
 * Runs on the UI thread after a track-info lookup fails. The user sees the progress dialog go away
 * and a long toast in place of the info dialog.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Lookup failure: removes dialog 3 and shows a toast.
 */
final class Audioplayer_1606747105_c9390a28dd_TrackInfoErrorTask
	implements Runnable
	{
	final Audioplayer_1598603863_64866d6a8a outer;

    Audioplayer_1606747105_c9390a28dd_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a activity)
    {
        outer = activity;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	}
