/*
 * Turns track info for one AudioItem into the player's track fields: title and path from the item,
 * artist, album and genre from the result, and the comment cleared. It then refreshes the views,
 * sets trackInfoLoaded and shows dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615117945_a0764b3518_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1615117945_a0764b3518 outer;
    final AudioItem item;

    Audioplayer_1615117945_a0764b3518_TrackInfoCallback(Audioplayer_1615117945_a0764b3518 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Stopped while the fields change and restarted only after trackInfoLoaded is set.
        outer.stopProgressUpdater();
        outer.trackTitle = item.title;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackGenre = result.genre;
        } else {
            // When there is no result, these fields are blanked so values from a previous track do
            // not remain.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is cleared on both branches, and the title and path come from the item
        // whether or not a result exists.
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.updateTrackInfoViews();
        // Set before showDialog so the dialog is built from the fields filled in above.
        outer.trackInfoLoaded = true;
        outer.restartProgressUpdater();

        outer.showDialog(2);
    }
}
