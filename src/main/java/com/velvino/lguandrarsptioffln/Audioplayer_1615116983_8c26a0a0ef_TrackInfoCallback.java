/*
 * Turns track info for one AudioItem into the player's detail fields: title and description from
 * the item, artist, album and genre from the TrackInfo, and the comment cleared. After removing
 * dialog 3 it refreshes the views, sets detailsLoaded and shows dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615116983_8c26a0a0ef_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1615116983_8c26a0a0ef player;
    final AudioItem item;

    Audioplayer_1615116983_8c26a0a0ef_TrackInfoCallback(Audioplayer_1615116983_8c26a0a0ef activity, AudioItem item) {
        player = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.stopProgressUpdater();
        player.detailTitle = item.title;
        // A null TrackInfo gives empty strings, not null, so no earlier item's values remain.
        if (info != null) {
            player.detailArtist = info.artist;
            player.detailAlbum = info.album;
            player.detailGenre = info.genre;
        } else {
            player.detailArtist = "";
            player.detailAlbum = "";
            player.detailGenre = "";
        }
        player.detailComment = "";
        player.detailDescription = item.description;
        player.updateTrackInfoViews();
        player.detailsLoaded = true;
        // The updater, stopped above, restarts only after the fields and detailsLoaded are in
        // place.
        player.restartProgressUpdater();
        player.showDialog(2);
    }
}
