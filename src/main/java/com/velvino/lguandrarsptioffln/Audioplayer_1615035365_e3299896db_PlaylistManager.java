/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A LOAD request reads a playlist file and
 * keeps the result in the shared static lastPlaylist. A later EXPAND request builds a fuller
 * playlist from that stored one plus string-array resources, and can save it. A SAVE request
 * writes whatever lastPlaylist holds, so LOAD has to come first or both EXPAND and SAVE report an
 * error. Every status change is also written to SharedPreferences, so the static helpers can
 * report progress from any component.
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

public class Audioplayer_1615035365_e3299896db_PlaylistManager extends IntentService {
    /**
     * Used as the prefix for actions and broadcasts, as the SharedPreferences file name, and by
     * getPackagePrefix.
     */
    private static final String PACKAGE_NAME
            = "com.velvino.lguandrarsptioffln.Audioplayer_1615035365_e3299896db.PlaylistManager";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX
            = "com.velvino.lguandrarsptioffln.PlaylistManager";
    private static final String ACTION_LOAD
            = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND
            = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE
            = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL
            = PACKAGE_NAME + ".action.CANCEL";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID
            = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Receivers have to register on LocalBroadcastManager for these actions; each broadcast
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Holds one key, STATUS, whose value is the name of a PlaylistStatus constant.
     */
    private static final String PREFS_NAME           = PACKAGE_NAME;
    private static final String PREFS_STRING_STATUS  = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared by LOAD, EXPAND and
     * SAVE, as well as by getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Reused for reading during a load and for writing during a save, so onDestroy and cancel act
     * on whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1615035365_e3299896db_PlaylistManager() {
        super("Audioplayer_1615035365_e3299896db_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens and is young enough. On every other path it
     * returns null, and the status says why: NOT_FOUND, STALE or ERROR_LOADING, or LOADING left
     * unchanged on a cancel.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
        Playlist  playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before open, so the age is measured from the moment the request
                // started, not from when the file finished opening.
                final long nowTime = System.currentTimeMillis();
                loader.open(this, playlistFile);

                // A cancel leaves the status as the caller set it (LOADING), a failure sets
                // ERROR_LOADING, and null is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed, nothing to read
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with maxAgeMilliSecs at one day (86,400,000) and a playlistTime of
                    // 90,000,000, the check below fails and the status becomes STALE.
                    final long playlistTime = nowTime - loader.timestamp;

                    // A max age of zero or less turns off the age check. A negative playlistTime,
                    // meaning the stored timestamp is ahead of the clock, counts as stale whenever
                    // a limit is set.
                    if (maxAgeMilliSecs <= 0
                            || (playlistTime >= 0 && playlistTime <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O failures, so receivers of
                // PLAYLIST_NOT_LOADED can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null or empty playlist or file name skips the write and goes straight to the ERROR_SAVING
     * path at the end. Success returns early, so only failures reach that final block.
     */
    private void savePlaylist(Playlist playlist, String saveFile) {
        if (playlist != null && saveFile != null && ! "".equals(saveFile)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, saveFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFile);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException. The status is set before the
        // broadcast, because broadcastError copies the current status into the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFile, null);
    }

    private void broadcastPlaylistSaved(String saveFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes to disk synchronously on the worker thread. A value read back just after
     * this call therefore already reflects the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name along with whichever of the file and playlist ID are non-null,
     * so a receiver can match the error to its request.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory field and the stored preference in step. Every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STRING_STATUS, newStatus);
    }

    /**
     * Reads the status that another process or component may have stored. It returns UNKNOWN if
     * the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFS_STRING_STATUS)) {
            String strStatus
                    = preferences.getString(PREFS_STRING_STATUS, status.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
     * intent never ends up STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1615035365_e3299896db_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each of these helpers reads the stored status, not the field, because the caller usually has
     * no reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components read or replace the shared playlist that EXPAND and SAVE work on.
     */
    static Playlist getLastPlaylist() {
        return Audioplayer_1615035365_e3299896db_PlaylistManager.lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        Audioplayer_1615035365_e3299896db_PlaylistManager.lastPlaylist = playlist;
    }

    public static String getPackagePrefix() {
        return PACKAGE_NAME + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast sent from onHandleIntent has a manager to go
        // through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is only marked cancelled
        // through cancelReason, and a running expansion is cancelled outright.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so a cancel takes effect while the worker
            // thread is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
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

        // A cancel intent is still passed on and queued. When it reaches onHandleIntent, it
        // matches the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to one day
                // (DateUtils.DAY_IN_MILLIS).
                final long maxAgeMilliSecs
                        = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing file name fails at once, without creating a loader.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
                else {
                    Playlist playlist
                            = loadPlaylist(playlistFile, maxAgeMilliSecs);

                    // Checked after loading, because a cancel can arrive on the main thread while
                    // loadPlaylist is running. A cancelled expander from an earlier request also
                    // counts as a cancel here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentResp = new Intent();
                            intentResp.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentResp.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that reacts by sending
                            // EXPAND or SAVE finds the new playlist.
                            lastPlaylist = playlist;
                            intentResp.putExtra(EXTRA_FILENAME, playlistFile);
                            intentResp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentResp);
                        }
                    }
                    else {
                        // The status extra says why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        Intent intentResp = new Intent();
                        intentResp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentResp.addCategory(Intent.CATEGORY_DEFAULT);
                        intentResp.putExtra(EXTRA_STATUS, status.name());
                        intentResp.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(intentResp);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Works only on the playlist left by an earlier LOAD or setLastPlaylist. Without
                // one, the request ends at the final else with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist shallowPlaylist = lastPlaylist;

                if (shallowPlaylist != null) {
                    String shallowPlaylistId = shallowPlaylist.id;
                    Playlist deepPlaylist = null;
                    // Absent extras default to 0. Callers have to supply all four resource IDs,
                    // because each one is passed to getStringArray.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId
                            = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFile
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be set and a file name other than the empty string.
                    // A missing file name still lets this be true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveDeepPlaylist
                            = ! "".equals(saveFile)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received stops the request before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.id);
                        return;
                    }
                    else if (shallowPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the stored playlist's id, title and other
                            // metadata, so the deep playlist keeps the same id.
                            expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);

                            if (expander != null) {
                                final String[] urls = resources.getStringArray(filesResId);

                                final String[] titles
                                        = resources.getStringArray(titlesResId);

                                final String[] descs
                                        = resources.getStringArray(descsResId);

                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);
                                expander.creator = shallowPlaylist.creator;
                                expander.location = shallowPlaylist.location;
                                expander.annotation = shallowPlaylist.annotation;
                                expander.image = shallowPlaylist.image;
                                deepPlaylist = expander.expand(urls, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel from the main thread can
                    // interrupt it part way through.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylistId);
                    }
                    else if (deepPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, not the shallow one.
                        AudioService.onPlaylistExpanded(deepPlaylist);

                        if (deepPlaylist != null) {
                            Intent intentResp = new Intent();
                            intentResp.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentResp.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stored playlist is replaced by the expanded one, so a later SAVE
                            // writes the deep version.
                            lastPlaylist = deepPlaylist;
                            intentResp.putExtra(EXTRA_PLAYLIST_ID, deepPlaylist.id);
                            broadcastManager.sendBroadcast(intentResp);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion even if the save then fails.
                        if (saveDeepPlaylist) {
                            savePlaylist(deepPlaylist, saveFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, shallowPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. If the input is invalid,
                // it replaces this status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
