package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Used when track info could not be fetched: closes dialog 3 and shows a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1593794208_3045cc5725 outer;
    TrackInfoErrorRunnable(Audioplayer_1593794208_3045cc5725 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
