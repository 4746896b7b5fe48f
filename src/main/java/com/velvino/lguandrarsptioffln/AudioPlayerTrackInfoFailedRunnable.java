/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast; the player's
 * info fields are left untouched.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class AudioPlayerTrackInfoFailedRunnable implements Runnable {
    final AudioPlayer player;

    AudioPlayerTrackInfoFailedRunnable(AudioPlayer ap) {
        this.player = ap;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
