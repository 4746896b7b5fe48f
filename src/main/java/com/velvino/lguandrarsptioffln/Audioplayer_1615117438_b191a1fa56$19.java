package com.velvino.lguandrarsptioffln;

import android.widget.Toast;

final class Audioplayer_1615117438_b191a1fa56$19 implements Runnable
{
    final Audioplayer_1615117438_b191a1fa56 this$0;

    Audioplayer_1615117438_b191a1fa56$19(final Audioplayer_1615117438_b191a1fa56 outer) {
        this.this$0 = outer;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the success paths.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
