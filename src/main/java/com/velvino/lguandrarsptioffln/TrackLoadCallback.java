package com.velvino.lguandrarsptioffln;

/**
 * Download callback that hands loaded items to the player and records load errors.
 */
final class TrackLoadCallback implements Downloader.Callback {
    final Audioplayer_1615117175_47790c9423 owner;
    final AudioItem item;

    TrackLoadCallback(final Audioplayer_1615117175_47790c9423 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Callback - passes the loaded result for the item to the player
     */
    @Override
    public final void onResult(final AudioItemResult result) {
        owner.onLoadTrack(item, result);
    }

    /**
     * Callback - keeps the message for error types -3 and -1
     */
    @Override
    public final void onError(final String string, final int errorType) {
        // Only error types -3 and -1 set owner.lastError; any other type is dropped without a
        // trace.
        if (errorType == -3 || errorType == -1) {
            owner.lastError = string;
        }
    }

}
