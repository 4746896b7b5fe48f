/*
 * Runs from the runnable that AudioPlayer posts to the UI thread after reading the tapped track's
 * file. It applies the tags read and opens dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035635_7525d3ba5e_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1615035635_7525d3ba5e player;
    final AudioItem item;

    Audioplayer_1615035635_7525d3ba5e_TrackInfoCallback(Audioplayer_1615035635_7525d3ba5e player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    /**
     * Title and url always come from the item. The other fields are blanked when trackInfo is
     * null, so values from an earlier track never remain. trackInfoLoaded is set before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so the progress dialog is not left behind dialog 2.
        this.player.removeDialog(3);
        this.player.stopProgressUpdater();
        this.player.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackComment = trackInfo.comment;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackComment = "";
        }
        // No TrackInfo value feeds trackDetails here, so it is always blanked.
        this.player.trackDetails = "";
        this.player.trackUrl = this.item.url;
        // The views read these fields through infoFields, so the fields must be set before this
        // call.
        this.player.updateTrackInfoViews();
        this.player.trackInfoLoaded = true;
        this.player.restartProgressUpdater();
        this.player.showDialog(2);
    }
}
