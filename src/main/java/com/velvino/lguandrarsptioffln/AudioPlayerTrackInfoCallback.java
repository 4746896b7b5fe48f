/*
 * Receives looked-up track info and copies artist, album and genre into the player, or empty
 * strings when the lookup returned null, alongside the item's own title and description; it then
 * closes dialog 3 and opens dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class AudioPlayerTrackInfoCallback implements TrackInfoListener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerTrackInfoCallback(AudioPlayer ap, AudioItem item) {
        this.player = ap; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.stopProgressUpdater();
        player.infoTitle = item.title;
        // A null result still ends with dialog 2 open, just with the three tag fields blank.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else {
            player.infoArtist = ""; player.infoAlbum = ""; player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfoViews();
        // Set only after the info views are updated, and dialog 2 opens last, once every field is
        // filled.
        player.infoReady = true;
        player.restartProgressUpdater();
        player.showDialog(2);
    }
}
