/*
 * Opens track dialog 2 for the item with empty title, artist, album and genre, after removing
 * dialog 3 and restarting the progress updater; only the id and path come from the item.
 */
package com.velvino.lguandrarsptioffln;

final class TrackInfoRunnable implements Runnable{
    final Audioplayer_1615117175_47790c9423 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audioplayer_1615117175_47790c9423 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopProgressUpdater();
        owner.restartProgressUpdater();

        owner.trackId = item.id;
        owner.title = "";
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.trackPath = item.path;
        owner.updateTrackInfoViews();
        owner.showTrackInfo = true;

        owner.showDialog(2);

    }
}
