/*
 * Failure path for a track-info request. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the info fields and trackInfoReady as they were.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615117438_b191a1fa56_TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1615117438_b191a1fa56 player;

    Audioplayer_1615117438_b191a1fa56_TrackInfoFailedRunnable(final Audioplayer_1615117438_b191a1fa56 outer) {
        this.player = outer;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first, as in the success paths.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
