/*
 * Asks PlaylistManager to load the playlist when created and reacts to its local broadcasts. A
 * missing playlist file starts an expansion from resource arrays; a loaded or expanded playlist
 * fills the list with titles. Tapping a track reads its tags on a background thread and posts the
 * outcome to the UI thread through one of four hook factories. Subclasses override these hooks,
 * together with infoFields, to fill their own fields. While the screen is started, a one-second
 * poller shows whether the manager is expanding, loading or saving.
 */
package com.velvino.lguandrarsptioffln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher: it lists the playlist's tracks and, for a tapped track,
 * shows its tags (dialog 2, with dialog 3 while they are read) and the playlist's album art.
 */
public class AudioPlayer extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Names both the file to load and the file the expansion saves to, so a first run writes the
     * file that a later run loads.
     */
    static final String PLAYLIST_FILE = "playlist";
    private static final String EXTRA = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.";
    /**
     * updateTrackInfoViews pairs these with infoFields by index, so infoFields must return at
     * least six values in this order.
     */
    private static final int[] INFO_VIEWS = {R.id.info_title, R.id.info_artist, R.id.info_album,
            R.id.info_genre, R.id.info_comment, R.id.info_description};

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;
    /**
     * The album art URL whose download failed; it is not fetched again.
     */
    String failedAlbumArtUrl;

    private ListView trackList;
    private TextView statusView;
    private ImageView albumArtView;
    private View infoView;
    private Downloader downloader;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows only the first busy state, in the order expanding, loading, saving; when loading and
     * saving are both true, the loading text appears. It reposts itself every second until
     * stopProgressUpdater removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int status = PlaylistManager.isExpanding(AudioPlayer.this) ? R.string.status_expanding
                    : PlaylistManager.isLoading(AudioPlayer.this) ? R.string.status_loading
                    : PlaylistManager.isSaving(AudioPlayer.this) ? R.string.status_saving : 0;
            statusView.setText(status == 0 ? "" : getString(status));
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // The playlist header comes from string resources. The expand request builds the
                // tracks from resource array ids and asks for a save afterwards.
                PlaylistManager.setPlaylist(shallowPlaylist());
                startService(new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, AudioPlayer.this, PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both rebuild the adapter. List positions
                // equal track indexes, which onItemClick relies on.
                List<String> titles = new ArrayList<String>();
                for (AudioItem item : PlaylistManager.getPlaylist().tracks) {
                    titles.add(item.title);
                }
                trackList.setAdapter(new ArrayAdapter<String>(AudioPlayer.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    private Playlist shallowPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        playlist.author = getString(R.string.playlist_author);
        playlist.category = getString(R.string.playlist_category);
        playlist.description = getString(R.string.playlist_description);
        playlist.artwork = getString(R.string.playlist_artwork);
        return playlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        trackList = (ListView) findViewById(R.id.tracks);
        statusView = (TextView) findViewById(R.id.status);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);
        trackList.setOnItemClickListener(this);
        downloader = new Downloader(this);
        // Runs on every creation. Its outcome is heard only while the receiver registered in
        // onStart is active.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getPrefix() + "broadcast." + broadcast);
        }
        // Registered in onStart and removed in onStop, so playlist broadcasts sent while the
        // screen is stopped are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        restartProgressUpdater();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopProgressUpdater();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        downloader.cancel();
        super.onDestroy();
    }

    final void stopProgressUpdater() {
        handler.removeCallbacks(progressUpdater);
    }

    final void restartProgressUpdater() {
        // Removing first keeps a single posted chain. Posting twice would start two loops that
        // each repost themselves.
        stopProgressUpdater();
        handler.post(progressUpdater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = PlaylistManager.getPlaylist().tracks.get(position);
        // Dialog 3 stays up until a result runnable on the UI thread removes it.
        showDialog(3);
        new Thread("TrackInfo") {
            @Override
            public void run() {
                Runnable result;
                // A track without a local file gets the fallback, and its tags are not read.
                if (item.path == null) {
                    result = noTrackInfo(item);
                } else {
                    try {
                        // The file is read off the UI thread. The listener is built here but
                        // called only inside the posted runnable.
                        final TrackInfo info = TrackInfo.read(item.path);
                        final TrackInfoListener listener = trackInfoListener(item);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                listener.onTrackInfo(info);
                            }
                        };
                    } catch (RuntimeException | IOException e) {
                        // Runtime and I/O failures from reading both end in the failure hook.
                        result = trackInfoFailed();
                    }
                }
                runOnUiThread(result);
            }
        }.start();
        // Album art is requested on every tap, alongside the tag read. A URL already stored in
        // failedAlbumArtUrl is skipped.
        String albumArtUrl = PlaylistManager.getPlaylist().artwork;
        if (albumArtUrl != null && !albumArtUrl.equals(failedAlbumArtUrl)) {
            downloader.download(albumArtUrl, albumArtCallback(item));
        }
    }

    /**
     * These four factories are the hooks that subclasses override. The base versions return the
     * AudioPlayer callback classes.
     */
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new AudioPlayerTrackInfoCallback(this, item);
    }

    Runnable noTrackInfo(AudioItem item) {
        return new AudioPlayerDefaultInfoRunnable(this, item);
    }

    Runnable trackInfoFailed() {
        return new AudioPlayerTrackInfoFailedRunnable(this);
    }

    Downloader.Callback albumArtCallback(AudioItem item) {
        return new AudioPlayerDownloaderCallback(this, item);
    }

    /**
     * The six fields that dialog 2 shows, in the order of its views.
     */
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    final void updateTrackInfoViews() {
        String[] fields = infoFields();
        // The views come from infoView, which onCreate inflated once and dialog 2 reuses, so an
        // open dialog shows the new values.
        for (int i = 0; i < INFO_VIEWS.length; i++) {
            ((TextView) infoView.findViewById(INFO_VIEWS[i])).setText(fields[i]);
        }
    }

    final void onAlbumArtDownloaded(AudioItem item, AudioItemResult result) {
        // With a null path, the toast appears only when failedAlbumArtUrl already holds this
        // result's URL; otherwise nothing is shown.
        if (result.path != null) {
            albumArtView.setImageBitmap(BitmapFactory.decodeFile(result.path));
        } else if (result.url.equals(failedAlbumArtUrl)) {
            Toast.makeText(this, getString(R.string.album_art_failed, failedAlbumArtUrl), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches what this returns for each id, and removeDialog discards it, so dialog
        // 3 is rebuilt on each tap.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
