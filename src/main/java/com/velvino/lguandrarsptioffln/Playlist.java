/*
 * Holds a serializable playlist and two helpers around it. PlaylistExpander turns parallel
 * resource arrays into tracks, and build copies its metadata fields and those tracks into a new
 * Playlist. PlaylistLoader writes a playlist to a private app file behind a long save time. It
 * reads the file back in two steps: open for the header alone, then readPlaylist for the object,
 * each reopening the file. Both helpers move through the shared Progress values PENDING, RUNNING
 * and DONE, and keep that state in volatile fields so another thread can poll or cancel them.
 */
package com.velvino.lguandrarsptioffln;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its metadata (each build of the app kept other fields) and its tracks.
 */
public class Playlist implements Serializable {
    /**
     * Kept fixed: a stream whose class id differs fails in readObject with an
     * InvalidClassException, which readPlaylist handles like any IOException.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    /**
     * All metadata strings are null unless set; PlaylistExpander.build copies each one from its
     * field of the same name.
     */
    public String title, version, author, creator, artist, album, category, description, annotation;
    public String artwork, image, imageUrl, cover, coverArt, attributionUrl, copyright, license;
    public String location, basePath, baseUrl, fileDir, source, options, settings, flags, state;
    /**
     * Never null on a new playlist; build appends to it, and writeObject serializes it with the
     * rest, so each AudioItem must be serializable as well.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Shared by both helpers: PENDING until the first call, RUNNING while working, DONE when the
     * work ends, whether it succeeded or not.
     */
    enum Progress {
        PENDING, RUNNING, DONE
    }

    /**
     * Reads a playlist file, or writes one. The file holds the save time first, so that open can
     * read it alone, then the playlist, serialized whole.
     */
    public static class PlaylistLoader {
        /**
         * A single value; isCancelled only tests cancelReason for non-null.
         */
        public enum CancelReason {
            CANCELLED
        }

        /**
         * Set by the managers to cancel: a cancelled loader reads no further.
         */
        public volatile CancelReason cancelReason;
        /**
         * The save time read by open, in milliseconds.
         */
        public long timestamp;
        /**
         * Volatile like failed and cancelReason, so a poll from another thread sees the latest
         * value.
         */
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean failed;
        private final Playlist playlist;
        /**
         * Set by open and used again by readPlaylist, so open must come first; write takes its own
         * name and leaves this field alone.
         */
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        /**
         * Reads the header and closes the file again. FileNotFoundException tells that there is no
         * such file.
         */
        public void open(Context context, String fileName) throws IOException {
            // After a successful open the loader stays RUNNING; only readPlaylist or a failure
            // moves it to DONE.
            progress = Progress.RUNNING;
            this.fileName = fileName;
            try {
                // openPastHeader stores the save time in timestamp as it reads, so closing the
                // stream at once still leaves the header available.
                openPastHeader(context).close();
            } catch (IOException e) {
                // Marks the loader DONE and failed before rethrowing, so a missing file also shows
                // as hasFailed.
                end(true);
                throw e;
            }
        }

        /**
         * Reads the playlist after the header, opening the file again; null once cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = null;
                // A loader cancelled between open and this call skips the file, ends without
                // failure and returns null.
                if (!isCancelled()) {
                    ObjectInputStream in = openPastHeader(context);
                    try {
                        // A stored object that is not a Playlist fails this cast and lands in the
                        // ClassCastException branch below.
                        result = (Playlist) in.readObject();
                    } finally {
                        in.close();
                    }
                }
                end(false);
                return result;
            } catch (IOException e) {
                end(true);
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                end(true);
                throw new IOException(e);
            }
        }

        /**
         * The file, read past its save time; the caller closes it.
         */
        private ObjectInputStream openPastHeader(Context context) throws IOException {
            // Opens the file again on every call, so readPlaylist reads and overwrites timestamp a
            // second time.
            InputStream file = context.openFileInput(fileName);
            try {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file));
                timestamp = in.readLong();
                return in;
            } catch (IOException e) {
                // The ObjectInputStream constructor reads a stream header and can throw, and
                // readLong can too; the caller never gets the stream then, so it is closed here.
                file.close();
                throw e;
            }
        }

        private void end(boolean failure) {
            failed = failure;
            progress = Progress.DONE;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void write(Context context, String fileName) throws IOException {
            progress = Progress.RUNNING;
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                // The time goes first as a primitive, so openPastHeader can read it with readLong
                // without deserializing the playlist.
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            } finally {
                progress = Progress.DONE;
                out.close();
            }
        }
    }

    /**
     * Builds the expanded playlist: the shallow one's id, name and metadata, with one track a row
     * of the resource arrays.
     */
    public static class PlaylistExpander {
        /**
         * Public fields the caller fills in before build.
         */
        public String title, version, author, creator, artist, album, category, description, annotation;
        public String artwork, image, imageUrl, cover, coverArt, attributionUrl, copyright, license;
        public String location, basePath, baseUrl, fileDir, source, options, settings, flags, state;
        private final String id;
        private final String name;
        /**
         * expand only appends, so two calls put both batches of tracks into the playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Progress progress = Progress.PENDING;
        /**
         * Checked before each row, so a cancel from another thread stops expand between tracks;
         * tracks already added stay.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Adds a track for each file; a file with no URI scheme is a local path. Stops once
         * cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            progress = Progress.RUNNING;
            // Each of the four arrays is read at index i, so each must be at least as long as
            // files, or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                // The track id is the playlist id plus the row: for id "p", the third row gets
                // "p/2".
                item.id = id + "/" + i;
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                item.location = files[i];
                Uri uri = Uri.parse(files[i]);
                if (uri.getScheme() == null) {
                    item.path = files[i];
                    uri = Uri.fromFile(new File(files[i]));
                }
                // For a URL with a scheme, the parsed string comes back as given and path stays
                // null.
                item.url = uri.toString();
                item.fileName = uri.getLastPathSegment();
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title; playlist.version = version; playlist.author = author;
            playlist.creator = creator; playlist.artist = artist; playlist.album = album;
            playlist.category = category; playlist.description = description; playlist.annotation = annotation;
            playlist.artwork = artwork; playlist.image = image; playlist.imageUrl = imageUrl;
            playlist.cover = cover; playlist.coverArt = coverArt; playlist.attributionUrl = attributionUrl;
            playlist.copyright = copyright; playlist.license = license; playlist.location = location;
            playlist.basePath = basePath; playlist.baseUrl = baseUrl; playlist.fileDir = fileDir;
            playlist.source = source; playlist.options = options; playlist.settings = settings;
            playlist.flags = flags; playlist.state = state;
            // Copies the list, not the items, so expanding again after build leaves this playlist
            // alone while the AudioItem objects are shared.
            playlist.tracks.addAll(tracks);
            progress = Progress.DONE;
            return playlist;
        }
    }
}
