/*
 * A Runnable holding the activity. run removes the track-info progress dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Used when track info could not be fetched: closes dialog 3 and shows a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1598603863_64866d6a8a outer;
    TrackInfoErrorRunnable(Audioplayer_1598603863_64866d6a8a outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
