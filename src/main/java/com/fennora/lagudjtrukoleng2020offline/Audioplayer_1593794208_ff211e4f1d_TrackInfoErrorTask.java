package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

final class Audioplayer_1593794208_ff211e4f1d_TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1598603863_64866d6a8a this$0;

    Audioplayer_1593794208_ff211e4f1d_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a player)
    {
        this$0 = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the failure toast is shown.
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
