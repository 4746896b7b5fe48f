/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread and
 * reports each outcome with a local broadcast. A LOAD reads a file through a PlaylistLoader and
 * can reject it as stale. An EXPAND builds a fuller playlist from string-array resources on top of
 * the static currentPlaylist and may then save it, and a SAVE writes currentPlaylist to a file.
 * Each status change is kept in a volatile field and also in SharedPreferences, so the static
 * helpers at the end can read progress from other components. Successful load and expand
 * broadcasts replace currentPlaylist, the state shared with callers and with later EXPAND and SAVE
 * jobs, while CANCEL is handled early in onStartCommand on the main thread.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audioplayer_1615117175_47790c9423_PlaylistManager extends IntentService {
    // Actions this service handles.
    private static final String ACTION_LOAD = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager.action.CANCEL";
    /**
     * Used both as a request extra and as an extra on outgoing broadcasts, so receivers see the
     * same key the caller supplied.
     */
    private static final String EXTRA_FILENAME = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Staleness limit for LOAD. A value of 0 or less turns the age check off, and an intent
     * without this extra is treated as allowing one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age when EXTRA_MAX_AGE_MILLISECS is
     * absent.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_NAME = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager";

    public Audioplayer_1615117175_47790c9423_PlaylistManager() {
        super("Audioplayer_1615117175_47790c9423_PlaylistManager");
    }

    /**
     * Static, so it outlives any single service instance. It is the playlist that EXPAND starts
     * from and SAVE writes, and it is replaced only by setCurrentPlaylist or a successful load or
     * expand broadcast.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private static final String BROADCAST_PREFIX = "com.velvino.lguandrarsptioffln.Audioplayer_1615117175_47790c9423.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Preference key under which setStatus persists the status name. It is distinct from
     * EXTRA_STATUS, which carries the same name inside broadcasts.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN per instance. setStatus mirrors every change to SharedPreferences, and
     * broadcastError and broadcastPlaylistNotLoaded send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getBroadcastPrefix() {
        return BROADCAST_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615117175_47790c9423_PlaylistManager.class);
        // Initialise extra data.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the staleness check in load, so a playlist built by this intent is
        // accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on staleness, a missing file, an I/O error, a loader failure or cancellation;
     * only the stale, not-found and error cases set a status here. The loader is kept in the field
     * so onStartCommand and onDestroy can cancel it mid-read.
     */
    private Playlist load(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before open(), so the time spent opening the file does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();

                // Load the playlist.
                loader.open(this, filename);

                // On cancellation playlist stays null and no status is set here; onHandleIntent
                // then checks the cancel flags. A loader error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check whether the loaded playlist is stale.
                    long timeDelta = currentTime - loader.timestamp;

                    // A negative delta means a timestamp in the future and is also treated as
                    // stale. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
                    // old, the delta exceeds the limit, giving STALE and null.
                    if (maxAge > 0 && (timeDelta < 0 || timeDelta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the LOADED broadcast goes out, so it holds the
                    // playlist by the time receivers react.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; this keeps a missing file
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

                return null;
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return null;
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the writer created in savePlaylist, so it is left
        // uncancelled and the write can run to completion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The fallback to one day applies only when the extra is missing; intents from
                // createLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // An empty or missing filename fails fast as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = load(filename, maxAge);

                // The cancelled flag is never reset within an instance. Once CANCEL arrives, every
                // LOAD still handled by this instance reports CANCELLED_LOADING, even if load
                // returned a playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // If displayable playlist has loaded.
                if (playlist != null) {
                    // If the displayable playlist has loaded successfully.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING or a null read result. The
                    // broadcast carries whichever status load left behind.
                    broadcastPlaylistNotLoaded(filename);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs an existing partial playlist, either set by a prior load or
                // expand broadcast or by setCurrentPlaylist.
                Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                String partialPlaylistId = partialPlaylist.id;

                // A missing extra yields 0, which is not a valid resource ID, so callers must
                // supply all four array IDs.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the empty string is excluded here, so a null filename still enables saving.
                // savePlaylist then rejects it, setting ERROR_SAVING and broadcasting an error
                // after the expand succeeds.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // Checked before the resource arrays are read, so a CANCEL that arrived earlier
                // skips the expansion work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, partialPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Initialise an expander.
                        expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.version);

                        if (expander != null) {
                            final String[] tracks = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the partial playlist's details over to the expanded one.
                            expander.imageUrl = partialPlaylist.imageUrl;
                            expander.attributionUrl = partialPlaylist.attributionUrl;
                            expander.copyright = partialPlaylist.copyright;
                            expander.license = partialPlaylist.license;

                            playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expanding, so a playlist built while a CANCEL came in is discarded
                // instead of being published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, partialPlaylistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed the expanded playlist. currentPlaylist switches to
                    // it only inside broadcastPlaylistExpanded below.
                    AudioService.onPlaylistExpanded(playlist);

                    // If the expanded playlist has loaded successfully.
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }

                    // Saving happens only after the EXPANDED broadcast, so receivers learn of the
                    // expansion before any SAVED or save-error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, partialPlaylistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever playlist is current at handling time; if none is set,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL is sent, before the intent is queued, so it
        // can interrupt a job already running in onHandleIntent rather than waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop. onDestroy then repeats the cancellation for any loader or
            // expander still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all fall through to
     * ERROR_SAVING and an error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a writer for this playlist, which is what onDestroy's
            // SAVING check relies on.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so receivers can tell which failure occurred, such as
        // CANCELLED_EXPANDING or ERROR_SAVING. The filename and playlist id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is swapped before sending, so any receiver calling
            // getCurrentPlaylist already sees the expanded playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Updated before the broadcast for the same reason as in broadcastPlaylistExpanded.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING outcomes.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, keeping the volatile field and the persisted copy in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(KEY_STATUS, newStatus);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences statusPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);

        if (statusPreferences != null && statusPreferences.contains(KEY_STATUS)) {
            final String statusName = statusPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            // Only names written by saveStatus are stored under this key. When the key is absent,
            // the result stays UNKNOWN. Because the value is persisted, it reflects the last
            // status written, even from an earlier run of the process.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPreferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);

        if (statusPreferences != null) {
            SharedPreferences.Editor editor = statusPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any ContextWrapper without a reference to the running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
