/*
 * Fallback for an item without track info. It leaves the player in the state the track-info
 * callback reaches with a null TrackInfo, differing only in when the progress updater restarts.
 */
package com.velvino.lguandrarsptioffln;

/**
 * Runs when no track info is available. Only title and description come from the item, the rest
 * are blanked, and dialog 2 is shown as with track info.
 */
final class Audioplayer_1615116983_8c26a0a0ef_DefaultInfoRunnable implements Runnable {
    final Audioplayer_1615116983_8c26a0a0ef player;
    final AudioItem item;

    Audioplayer_1615116983_8c26a0a0ef_DefaultInfoRunnable(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        player = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopProgressUpdater();
        // Restarted straight after the stop, before the fields are written; the callback restarts
        // it only after detailsLoaded is set.
        player.restartProgressUpdater();
        player.detailTitle = item.title;
        player.detailArtist = "";
        player.detailAlbum = "";
        player.detailGenre = "";
        player.detailComment = "";
        player.detailDescription = item.description;
        player.updateTrackInfoViews();
        player.detailsLoaded = true;
        player.showDialog(2);
    }
}
