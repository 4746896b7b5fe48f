/*
 * Runnable for an item that has no track info. It closes dialog 3, writes the item's title and url
 * into the player's info fields, refreshes the views, sets trackInfoReady and shows dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56_DefaultInfoRunnable implements Runnable
{
    final Audioplayer_1615117438_b191a1fa56 player;
    final AudioItem item;

    Audioplayer_1615117438_b191a1fa56_DefaultInfoRunnable(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.player = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Stopped and at once restarted, so here the updater is running again while the fields
        // change.
        this.player.stopProgressUpdater();
        // Same field values as a null TrackInfo in the callback, except that restartProgressUpdater runs here
        // before the fields are assigned.
        this.player.restartProgressUpdater();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.updateTrackInfoViews();
        // Only the title and url carry data; every other info field is empty.
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
