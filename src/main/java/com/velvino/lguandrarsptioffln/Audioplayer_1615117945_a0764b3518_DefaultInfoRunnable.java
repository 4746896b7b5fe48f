/*
 * Posted when an item has no track info. It ends in the same state as the track-info callback
 * given a null result, but restarts the progress updater before the fields are written.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Fallback that fills the track fields with the title and path only, leaving the others empty,
 * then shows dialog 2.
 */
final class Audioplayer_1615117945_a0764b3518_DefaultInfoRunnable implements Runnable {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518_DefaultInfoRunnable(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopProgressUpdater();
        // Restarted straight after the stop, so the updater runs while the fields change, unlike
        // in the callback.
        outer.restartProgressUpdater();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.updateTrackInfoViews();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
