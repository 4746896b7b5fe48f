/*
 * Runnable for when fetching track info fails. It gives feedback by toast alone, using the player
 * as the Context, after dialog 3 is removed.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

/**
 * Failure path that only removes dialog 3 and shows a toast. The track fields and trackInfoLoaded
 * are left unchanged.
 */
final class Audioplayer_1615117945_a0764b3518_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1615117945_a0764b3518 outer;

    Audioplayer_1615117945_a0764b3518_TrackInfoFailedRunnable(Audioplayer_1615117945_a0764b3518 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
