/*
 * Turns track info for one AudioItem into the player's info fields. It closes dialog 3, pauses the
 * progress updater, takes the file name and description from the item and the title, artist and
 * album from the TrackInfo, refreshes the views, sets trackInfoReady and shows dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035882_c4b245ce47_TrackInfoCallback
        implements TrackInfoListener
{
    Audioplayer_1615035882_c4b245ce47_TrackInfoCallback(
            Audioplayer_1615035882_c4b245ce47 player,
            AudioItem audioItem)
    {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopProgressUpdater();
        outer.infoFileName = item.fileName;

        // A null trackInfo blanks title, artist and album so no values from a previously shown
        // item remain.
        if (trackInfo != null)
        {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        }
        else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }

        // The comment is cleared on both branches, whatever the TrackInfo holds.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoReady = true;
        // The updater stays stopped while the fields change and restarts only once trackInfoReady
        // is true.
        outer.restartProgressUpdater();
        // All fields and the ready flag are set first, because showDialog prepares the dialog
        // synchronously.
        outer.showDialog(2);
    }
}
