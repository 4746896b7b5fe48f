/*
 * Fills the player's track info with only the item's title and description, blanking artist,
 * album, genre and comment, then swaps dialog 3 for dialog 2 once infoReady is set.
 */
package com.velvino.lguandrarsptioffln;

final class AudioPlayerDefaultInfoRunnable
        implements Runnable {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerDefaultInfoRunnable(AudioPlayer ap, AudioItem item) {
        this.player = ap; this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopProgressUpdater();
        this.player.restartProgressUpdater();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        // Views are refreshed before infoReady turns true, the same order the track-info callback
        // uses.
        this.player.updateTrackInfoViews();
        this.player.infoReady = true;
        this.player.showDialog(2);
    }
}
