package com.velvino.lguandrarsptioffln;

/**
 * Download callback bound to one item. On completion, the result is handed to the outer class
 * together with that item.
 */
final class Audioplayer_1615117945_a0764b3518$16 implements Downloader.Callback {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518$16(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult audioItemResult) {
        Audioplayer_1615117945_a0764b3518.access$3300(outer, item, audioItemResult);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // remember the url only for these two failure codes
        if (responseCode == -3 || responseCode == -1) {
            outer.failedUrl = url;
        }
    }
}
