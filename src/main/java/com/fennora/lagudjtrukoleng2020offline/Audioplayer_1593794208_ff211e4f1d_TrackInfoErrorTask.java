/*
 * Reports a failed track-info lookup on the UI thread by removing the progress dialog and toasting
 * a fixed message.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

final class Audioplayer_1593794208_ff211e4f1d_TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1598603863_64866d6a8a owner;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a player)
    {
        this.owner = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the failure toast is shown.
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        // The owner's lookup reference is not cleared here, but showTrackInfo only blocks a new
        // lookup while that thread is alive.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
