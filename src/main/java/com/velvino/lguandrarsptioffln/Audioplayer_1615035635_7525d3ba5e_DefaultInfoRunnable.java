/*
 * Runs on the UI thread when the tapped track has no local file. It fills the track fields from
 * the item alone and opens dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035635_7525d3ba5e_DefaultInfoRunnable implements Runnable {
    final Audioplayer_1615035635_7525d3ba5e player;
    final AudioItem item;

    Audioplayer_1615035635_7525d3ba5e_DefaultInfoRunnable(Audioplayer_1615035635_7525d3ba5e player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    /**
     * Fallback without track info: only title and url are filled. Unlike the track-info callback,
     * restartProgressUpdater runs before the fields are set.
     */
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopProgressUpdater();
        this.player.restartProgressUpdater();
        this.player.trackTitle = this.item.title;
        // Blanking these keeps an earlier track's tags out of this dialog.
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackComment = "";
        this.player.trackDetails = "";
        this.player.trackUrl = this.item.url;
        // The views are refreshed before dialog 2 opens, since the dialog shows the shared
        // infoView.
        this.player.updateTrackInfoViews();
        this.player.trackInfoLoaded = true;
        this.player.showDialog(2);
    }
}
