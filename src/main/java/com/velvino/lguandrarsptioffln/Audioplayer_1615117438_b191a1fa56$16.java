package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56$16 implements Downloader.Callback
{
    final Audioplayer_1615117438_b191a1fa56 this$0;
    final AudioItem val$a;

    Audioplayer_1615117438_b191a1fa56$16(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$a = item;
    }
    
    @Override
    public final void onResult(final AudioItemResult audioItemResult) {
        // The result is forwarded together with the item captured when this callback was built.
        Audioplayer_1615117438_b191a1fa56.access$3300(this.this$0, this.val$a, audioItemResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as errorMessage. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
