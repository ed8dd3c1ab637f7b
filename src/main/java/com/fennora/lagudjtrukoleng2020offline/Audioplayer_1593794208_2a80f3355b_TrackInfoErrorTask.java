/*
 * Removes the player's track info progress dialog and shows a long toast; since it touches dialogs
 * and shows a toast, it has to run on the main thread.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audioplayer_1593794208_2a80f3355b_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1598603863_64866d6a8a owner;

    Audioplayer_1593794208_2a80f3355b_TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a player) {
        this.owner = player;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1598603863_64866d6a8a.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
