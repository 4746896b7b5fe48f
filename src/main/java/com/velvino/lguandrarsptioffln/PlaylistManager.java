/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the volatile field and in private SharedPreferences, so other components can poll it through
 * the static isLoading, isExpanding and isSaving checks. The playlist that was loaded or expanded
 * is kept in a static field that EXPAND reads as its source and SAVE writes out. A CANCEL intent
 * is seen first in onStartCommand on the main thread, which flags the running loader or expander.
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

public class PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; EXPAND starts from it and SAVE writes it,
     * and it is replaced by setPlaylist or after a load or expand that was not cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand on the main thread reads these to cancel work that the
     * worker thread started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once true it is never cleared, so later LOADs that get past the file-name check, and EXPANDs
     * that have a current playlist, end as cancelled in this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in step with the stored STATUS preference by setStatus; broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("Audioplayer_1615117945_a0764b3518_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist is accepted however old.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.LOAD",
                null, context, PlaylistManager.class);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the header read is cancelled or fails, or on stale, not found or I/O
     * error. A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillis) {
        Playlist playlist = null;

        // open reads the header, giving cancel, failure and the saved timestamp; readPlaylist
        // reads the rest, only after the age check passes.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long loadTimeMillis = System.currentTimeMillis();
                this.loader.open(this, playlistFileName);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
                    return playlist;
                }
                // A negative age means the saved timestamp lies in the future, which is treated as stale too
                long playlistAgeMillis = loadTimeMillis - this.loader.timestamp;
                // Example: loaded at 100000 ms with a saved timestamp of 40000 gives age 60000,
                // stale for a max of 50000 but fresh for 86400000; a max of 0 or less skips the
                // check.
                if ((maxPlaylistAgeMillis > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxPlaylistAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.readPlaylist(this);
                // FRESH is already stored when AudioService.onPlaylistLoaded runs.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by storeStatus, so it works from any context; a stored name that is
     * not a PlaylistStatus makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        // Ends with a dot, so a name can be appended directly.
        return "com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty target fails at once with ERROR_SAVING, and the error broadcast carries
        // the name only if it is not null.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This loader replaces any from a load; SAVING stays set during the write, so onDestroy
        // does not flag it as cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        } else {
            try {
                this.loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference change
     * together.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus with the error
     * status before this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);}
        if (id != null) {intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", id);}
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {return currentPlaylist;}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts here, as it does in isLoading; after a save the stored status moves on
     * to SAVED or ERROR_SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast methods can rely on this
        // being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while status is SAVING, so a write in progress is not marked
        // cancelled; the expander is cancelled whatever the status.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {return;}
        String action = intent.getAction();
        if ("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so isLoading is true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day; createLoadIntent sets 0, which disables
            // the age check.
            long maxPlaylistAgeMillis = intent.getLongExtra(
                    "com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
            // A cancel wins over the result: even a playlist that loaded ends as CANCELLED_LOADING
            // and is not stored in currentPlaylist, though loadPlaylist has already passed it to
            // AudioService. A cancelled expander left from an earlier EXPAND in this instance also
            // ends the load here.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The status sent here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever playlist the last load, expand or setPlaylist left; with
            // none, expanded stays null and the result is ERROR_EXPANDING with no ID.
            Playlist original = currentPlaylist;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String saveFileName = null;
            boolean skipSave = false;
            Playlist expanded = null;
            if (original != null) {
                playlistId = original.id;
                filesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveFileName = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
                // Saving is skipped for an empty file name or when SAVE_AFTER_EXPANDING is absent
                // or false; a null name with the flag set goes on to savePlaylist and ends in
                // ERROR_SAVING.
                skipSave = ("".equals(saveFileName)) || (
                (!intent.getBooleanExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                // A cancel flagged before this point stops the expand before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (this.expander != null) {
                            // The four resource IDs come from the intent extras, each 0 when
                            // absent, and the arrays are passed to expand in this order.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = original.author;
                            this.expander.category = original.category;
                            this.expander.description = original.description;
                            this.expander.artwork = original.artwork;
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, since onStartCommand can cancel the expander while
                // expand runs on this thread.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if (expanded != null) {
                // EXPANDED is stored and AudioService told before currentPlaylist changes and the
                // broadcast is sent; a following save then moves the status on to SAVING and SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (!skipSave) {savePlaylist(expanded, saveFileName);}
        } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.SAVE".equals(action)) {
            // Sets SAVING before reading the file name; savePlaylist sets it again, or
            // ERROR_SAVING for a missing playlist or name.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String savePlaylistAs = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, savePlaylistAs);
        } else if ("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    // Cancel is handled here on the calling thread so it can stop a load or expand already running in onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is handled here; every intent, CANCEL included, is still passed to super,
        // which queues it for onHandleIntent.
        if ((intent != null) && ("com.velvino.lguandrarsptioffln.Audioplayer_1615117945_a0764b3518.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Flags the work for the worker thread: the loader through its cancelReason, the
            // expander through cancel(), and the cancelled flag for steps not yet started.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf with no start ID stops the service even with intents still queued, and
            // onDestroy then cancels any expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
