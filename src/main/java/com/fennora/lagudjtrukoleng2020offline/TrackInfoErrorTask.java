/*
 * Runnable that removes the owner's track info progress dialog and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1598603863_64866d6a8a owner;

    TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
