/*
 * Runs on the UI thread for a track with no local file. It shows the track's file name and
 * description and opens dialog 2.
 */
package com.velvino.lguandrarsptioffln;

final class Audioplayer_1615035882_c4b245ce47_DefaultInfoRunnable
        implements Runnable
{
    Audioplayer_1615035882_c4b245ce47_DefaultInfoRunnable(
            Audioplayer_1615035882_c4b245ce47 player,
            AudioItem audioItem)
    {
        this.outer = player;
        this.item = audioItem;
    }

    final Audioplayer_1615035882_c4b245ce47 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Used when no track info is available. It ends in the same state as a null trackInfo,
        // with title, artist, album and comment blanked before dialog 2 opens.
        outer.removeDialog(3);
        outer.stopProgressUpdater();
        outer.restartProgressUpdater();
        // fileName and description come from the item. Through infoFields they appear in the title
        // and description views.
        outer.infoFileName = item.fileName;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Refreshed before dialog 2 opens, because the dialog shows the shared infoView.
        outer.updateTrackInfoViews();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
