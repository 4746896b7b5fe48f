package com.velvino.lguandrarsptioffln;

/**
 * Passes download results to the player. Messages are kept only for dialog ids -3 and -1; all
 * others are dropped.
 */
final class Audioplayer_1615035635_7525d3ba5e$16 implements Downloader.Callback {
    final Audioplayer_1615035635_7525d3ba5e this$0;
    final AudioItem val$item;

    Audioplayer_1615035635_7525d3ba5e$16(Audioplayer_1615035635_7525d3ba5e audioplayer_1615035635_7525d3ba5e, AudioItem item) {
        this.this$0 = audioplayer_1615035635_7525d3ba5e;
        this.val$item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        Audioplayer_1615035635_7525d3ba5e.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String message, int dialogID) {
        if (dialogID == -3 || dialogID == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
