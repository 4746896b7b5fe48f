package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615116983_8c26a0a0ef$19 implements Runnable {
    final Audioplayer_1615116983_8c26a0a0ef this$0;

    Audioplayer_1615116983_8c26a0a0ef$19(Audioplayer_1615116983_8c26a0a0ef activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
