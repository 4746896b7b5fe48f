/*
 * Connects this screen to AudioPlayer's hooks, each returning a new object bound to this player
 * and, where given, the item. Those objects fill the info fields, infoUrl and trackInfoReady, or
 * pass album-art downloads to onAlbumArtDownloaded.
 */
package com.velvino.lguandrarsptioffln;

/**
 * The player screen of build 1615117438_b191a1fa56: AudioPlayer with its own callbacks and the fields they fill.
 */
public class Audioplayer_1615117438_b191a1fa56 extends AudioPlayer {
    String infoUrl;
    boolean trackInfoReady;

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56_DefaultInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1615117438_b191a1fa56_TrackInfoFailedRunnable(this);
    }

    @Override
    Downloader.Callback albumArtCallback(AudioItem item) {
        return new Audioplayer_1615117438_b191a1fa56_DownloaderCallback(this, item);
    }

    @Override
    String[] infoFields() {
        // infoUrl is declared here and the other five are inherited. The order is title, artist,
        // album, genre, comment, url.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};
    }
}
