/*
 * Loads, expands and saves one playlist in the background, keeping it in a static field, and
 * reports each outcome by local broadcast. onHandleIntent runs one intent at a time on the worker
 * thread and branches on the action. LOAD reads a file through a Playlist.PlaylistLoader under an
 * age limit. EXPAND rebuilds the loaded playlist from four string-array resources and can then
 * save it, and SAVE writes the loaded playlist to a file. Every state change goes through
 * setStatus, which keeps the status both in a field and in private SharedPreferences, so the
 * static queries can read progress from any Context. CANCEL is handled in onStartCommand on the
 * main thread, which lets it flag a loader or expander that is still working on the worker thread.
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

public class Audioplayer_1615120358_9a355f10b9_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. LOAD and EXPAND set it on success, and
     * setLoadedPlaylist can set it from outside. EXPAND and SAVE read it, so one of those setters
     * must run before them.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1615120358_9a355f10b9_PlaylistManager() {
        super("Audioplayer_1615120358_9a355f10b9_PlaylistManager");
    }

    /**
     * A MAX_AGE_MILLISECS of 0 makes loadPlaylist accept a file of any age. Without the extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.LOAD", null, context, Audioplayer_1615120358_9a355f10b9_PlaylistManager.class);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored copy of the status, so it works without a running service. It returns
     * UNKNOWN if no status has ever been stored. storeStatus writes enum names, which valueOf maps
     * back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return "com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough. Otherwise it returns null
     * and leaves the reason in status. The loader goes into the field first so that CANCEL and
     * onDestroy can reach it during open.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long currentMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel returns without changing status, so status stays LOADING and
                // onHandleIntent reports the cancellation; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // With maxAge equal to one day (86,400,000 ms), a timestamp two days old gives an
                // age of 172,800,000, which is STALE. A timestamp in the future gives a negative
                // age, which is also STALE unless maxAge is 0 or less.
                long age = currentMillis - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early, so the error status and broadcast at the end run only for a null
     * playlist, a null or empty filename, or a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress is not flagged as cancelled.
            setStatus(PlaylistStatus.SAVING);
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

    // Update status and save it
    private void setStatus(PlaylistStatus newStatus) {
        // The field is what the error and NOT_LOADED broadcasts report. The stored copy is what
        // getStatus and the is-queries see.
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first. Filename and
     * ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These queries read the persisted status, which keeps its value until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. The framework calls onCreate before any intent
        // reaches the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled. An expander that is pending or running is
        // cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored even before the filename is checked, so bad input moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled load leaves the status at LOADING, and it is turned into
                    // CANCELLED_LOADING here. An expander that an earlier EXPAND in the same
                    // instance left cancelled also counts.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getLoadedPlaylist see it.
                            loadedPlaylist = playlist;
                            responseIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
                            responseIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        return;
                    }
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
                    responseIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", status.name());
                    responseIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);
                    return;
                } else {
                    // The filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the static field can change without affecting this
                // expansion.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs default to 0 when absent, so callers must supply each
                    // one.
                    final int filesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedPlaylistFilename = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ((!"".equals(savedPlaylistFilename)) &&
                                    (intent.getBooleanExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false)));
                    final Resources resources;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((playlist != null) && ((resources = getResources()) != null)) {
                        // The expander is stored in the field before expand runs, so CANCEL can
                        // call cancel on it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.cover = playlist.cover;
                            // The four arrays are passed to expand as parallel inputs. Title,
                            // author, description and cover are copied over from the source
                            // playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told before the PLAYLIST_EXPANDED broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Send Expanded Broadcast
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            responseIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the stored status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so LOAD or setLoadedPlaylist must come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
                // A null loadedPlaylist or an empty filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when an intent is delivered, before super queues it. That lets
     * CANCEL act while an earlier intent is still in onHandleIntent. The CANCEL intent itself is
     * still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lguandrarsptioffln.Audioplayer_1615120358_9a355f10b9.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a pending or running expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
