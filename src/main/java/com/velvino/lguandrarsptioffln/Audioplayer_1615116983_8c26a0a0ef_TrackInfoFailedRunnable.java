/*
 * Failure path for a track-info request. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the detail fields and detailsLoaded untouched.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615116983_8c26a0a0ef_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1615116983_8c26a0a0ef player;

    Audioplayer_1615116983_8c26a0a0ef_TrackInfoFailedRunnable(Audioplayer_1615116983_8c26a0a0ef activity) {
        player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
