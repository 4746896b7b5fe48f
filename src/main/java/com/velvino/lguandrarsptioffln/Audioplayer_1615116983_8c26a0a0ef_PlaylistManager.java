/*
 * Runs playlist requests (load a file, expand the in-memory playlist from string-array resources,
 * save it) one at a time on the IntentService worker thread, and keeps the result in a static
 * field that outlives each service instance. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding. Outcomes are reported as local broadcasts
 * carrying the status name, filename or playlist id. Cancel intents are intercepted in
 * onStartCommand on the main thread, which flags the running loader or expander through the shared
 * volatile fields. Load and expand also hand their playlist to AudioService before broadcasting.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class used to manage the lifecycle of playlists. Sub-classes
 * IntentService to process requests on an async thread.
 */
public class Audioplayer_1615116983_8c26a0a0ef_PlaylistManager extends IntentService {
    /** Name of the preferences file holding the manager status; also the base of the action names */
    private static final String PREFS_NAME = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager";
    /** Preference key of the stored status */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Action to load a playlist. Takes {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_MAX_AGE_MILLISECS}.
     * */
    private static final String ACTION_LOAD = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.action.LOAD";
    /**
     * Action to save the current playlist to {@link #EXTRA_FILENAME}.
     * */
    private static final String ACTION_SAVE = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.action.SAVE";
    /**
     * Action to expand the current playlist from string-array resources. Include the following
     * extras: <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
     * <li>{@link #EXTRA_FILENAME} (optional)</li>
     * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li> </ul>
     * */
    private static final String ACTION_EXPAND = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.action.EXPAND";
    /**
     * Action to cancel the current load/expand operation, if any.
     * */
    private static final String ACTION_CANCEL = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.action.CANCEL";
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers in this process get
     * them; each one also carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION = "com.velvino.lguandrarsptioffln.Audioplayer_1615116983_8c26a0a0ef.PlaylistManager.broadcast.ERROR";
    /** filename */
    private static final String EXTRA_FILENAME = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME";
    /**
     * Holds status.name() as it stands when the broadcast is built, so receivers can tell a STALE
     * load from a NOT_FOUND one.
     */
    private static final String EXTRA_STATUS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID";
    /** string-array resource ids used to expand the playlist */
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these ids is read with a default of 0 and passed straight to getStringArray, so an
     * expand request needs all four.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** If set, save the playlist after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Max age of loaded playlist in millisecs (0 to ignore).
     *
     * Use in conjunction with ACTION_LOAD.
     * */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Set in onCreate, before any intent is handled, because every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these in loadPlaylist, savePlaylist and the
     * expand branch, while onStartCommand and onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /** playlist currently in memory */
    private static Playlist currentPlaylist;
    /** Indicates if the entire service has been cancelled */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast read it, so setStatus must
     * run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1615116983_8c26a0a0ef_PlaylistManager() {
        // The name handed to IntentService is used for its worker thread.
        super(Audioplayer_1615116983_8c26a0a0ef_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is the writer, so its cancel reason is left alone and
        // the write can finish; a load or expansion still in progress is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends here with ERROR_LOADING; for null, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over any result: the service flag, the loader, or an expander
                // kept from an earlier expand in this instance all lead to CANCELLED_LOADING, and
                // currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this path, a playlist read
                            // without cancellation.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        // The status set inside loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, travels in EXTRA_STATUS so receivers can tell why nothing
                        // was loaded.
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static field once so the rest of the expansion works on one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // source playlist id
                final String sourcePlaylistId = inputPlaylist.id;
                // Each id defaults to 0 when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than ""; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING for it.
                final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before this request started stops it here, and the error
                // broadcast carries the source playlist id.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // Stored in the field, not a local, so a cancel in onStartCommand or
                        // onDestroy can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the input's base path, base URL, file
                            // directory and source.
                            expander.basePath = inputPlaylist.basePath;
                            expander.baseUrl = inputPlaylist.baseUrl;
                            expander.fileDir = inputPlaylist.fileDir;
                            expander.source = inputPlaylist.source;
                            expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expander gives CANCELLED_EXPANDING
                // even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves EXPANDED,
                    // SAVING, and SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds at this moment, which may be an expanded
                // playlist; a null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared on this instance, so an expand request queued after the cancel
                // fails with CANCELLED_EXPANDING.
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the file is fresh; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel can reach it during open.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the request began.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = (now - loader.timestamp);
                    // With the default one-day limit (86400000 ms) and a timestamp two days old,
                    // age is 172800000 and the file is STALE; a timestamp in the future (age < 0)
                    // is also stale, and a limit of 0 turns the check off.
                    final boolean playlistExpired = (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs));
                    if (playlistExpired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader built around the playlist, and on success sends a saved
     * broadcast instead of an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING, onDestroy leaves this writer
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * The status name is always included; filename and playlist id only when non-null, so
     * receivers must check they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Updates the field and persists the same value, keeping the broadcasts and readStatus in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Build an intent that loads the given playlist file regardless of its age.
     *
     * @param context calling context
     * @param filename playlist file name
     *
     * @return load intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615116983_8c26a0a0ef_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check; without this extra the load would use the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        // The preferences name plus a dot, which begins every action and broadcast name here,
        // though not the extras.
        return PREFS_NAME + ".";
    }

    /**
     * Get current in-memory playlist (may have expanded tracks).
     *
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save requests read.
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // Returns UNKNOWN when nothing is stored; the stored string is always written by
            // putStatus from name(), so valueOf maps it back to the same constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, status.name()));
        }
        return status;
    }

    /**
     * Check if status indicates the playlist is still loading or expanding.
     *
     * @param context calling context
     *
     * @return true if playlist is loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
        // one waits for an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if status indicates the playlist is still saving or expanding.
     *
     * @param context calling context
     *
     * @return true if playlist is saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if status indicates the playlist is still expanding.
     *
     * @param context calling context
     *
     * @return true if playlist expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Uses the same file and MODE_PRIVATE as readStatus, so any component in the app can read
        // what this writes.
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }
}
