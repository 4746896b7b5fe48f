package com.velvino.lguandrarsptioffln;

/**
 * Passes a download result for val$a on to the activity.
 */
final class Audioplayer_1615116983_8c26a0a0ef$16 implements Downloader.Callback {
    final Audioplayer_1615116983_8c26a0a0ef this$0;
    final AudioItem val$a;

    Audioplayer_1615116983_8c26a0a0ef$16(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onResult(AudioItemResult r) {
        Audioplayer_1615116983_8c26a0a0ef.access$3300(this$0, val$a, r);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 store the message in errorMessage. Other codes leave
        // errorMessage unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this$0.errorMessage = error;
        }
    }
}
