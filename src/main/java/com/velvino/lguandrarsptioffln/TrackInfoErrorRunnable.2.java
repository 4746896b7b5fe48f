package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using the owner as the toast's Context.
 */
final class TrackInfoErrorRunnable implements Runnable{
    final Audioplayer_1615117175_47790c9423 owner;

    TrackInfoErrorRunnable(final Audioplayer_1615117175_47790c9423 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
