/*
 * Turns track info for one AudioItem into the player's info fields, taking the title and url from
 * the item and the artist, album and genre from the TrackInfo. It then refreshes the views and
 * shows dialog 2 after removing dialog 3.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117438_b191a1fa56_TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1615117438_b191a1fa56 player;
    final AudioItem item;

    Audioplayer_1615117438_b191a1fa56_TrackInfoCallback(final Audioplayer_1615117438_b191a1fa56 outer, final AudioItem item) {
        this.player = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        // The updater stays stopped until the fields and trackInfoReady are in place, then
        // restarts just before dialog 2.
        this.player.stopProgressUpdater();
        this.player.infoTitle = this.item.title;
        // With no TrackInfo, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // The comment field is always cleared, whatever the TrackInfo holds.
        this.player.infoComment = "";
        // The url, like the title, comes from the item even when a TrackInfo is present.
        this.player.infoUrl = this.item.url;
        this.player.updateTrackInfoViews();
        // The fields and trackInfoReady are set before showDialog(2), so they are in place when
        // dialog 2 is shown.
        this.player.trackInfoReady = true;
        this.player.restartProgressUpdater();
        this.player.showDialog(2);
    }
}
