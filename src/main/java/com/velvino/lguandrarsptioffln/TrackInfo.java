/*
 * Reads tag strings from a local audio file with MediaMetadataRetriever and keeps them in plain
 * fields; read builds a new instance, or returns null when every tag it asks for is missing.
 */
package com.velvino.lguandrarsptioffln;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file. MediaMetadataRetriever has no comment key, so comment stays null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String year;

    /**
     * Reads the tags of a local file; null when it has none. Throws a RuntimeException when the
     * file cannot be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only a year still yields an info object; comment is left out of the test
            // because read never sets it.
            boolean none = info.title == null && info.artist == null && info.album == null
                    && info.genre == null && info.year == null;
            return none ? null : info;
        } finally {
            // In finally, so the retriever's resources are freed whether setDataSource throws or
            // the tags are read.
            retriever.release();
        }
    }
}
