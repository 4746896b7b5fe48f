/*
 * Failure path for a track-info request, run as a Runnable on the player: it closes dialog 3 and
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615035882_c4b245ce47_TrackInfoFailedRunnable
        implements Runnable
{
    Audioplayer_1615035882_c4b245ce47_TrackInfoFailedRunnable(
            Audioplayer_1615035882_c4b245ce47 player)
    {
        this.outer = player;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and only shows a toast; the info fields and trackInfoReady are left
        // unchanged.
        outer.removeDialog(3);

        // The player itself serves as the Context for the toast.
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
