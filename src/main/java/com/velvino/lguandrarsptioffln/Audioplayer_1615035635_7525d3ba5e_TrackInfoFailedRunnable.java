/*
 * Posted to the UI thread when reading the tapped track's tags threw an exception.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615035635_7525d3ba5e_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1615035635_7525d3ba5e player;

    Audioplayer_1615035635_7525d3ba5e_TrackInfoFailedRunnable(Audioplayer_1615035635_7525d3ba5e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // removeDialog discards the cached progress dialog. The progress updater keeps running and
        // trackInfoLoaded keeps its earlier value.
        this.player.removeDialog(3);
        // Only dismisses dialog 3 and shows a message; the track fields stay unchanged.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
