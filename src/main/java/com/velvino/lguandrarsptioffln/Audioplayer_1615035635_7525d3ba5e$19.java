package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615035635_7525d3ba5e$19 implements Runnable {
    final Audioplayer_1615035635_7525d3ba5e this$0;

    Audioplayer_1615035635_7525d3ba5e$19(Audioplayer_1615035635_7525d3ba5e audioplayer_1615035635_7525d3ba5e) {
        this.this$0 = audioplayer_1615035635_7525d3ba5e;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Only dismisses dialog 3 and shows a message; the track fields stay unchanged. The 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
