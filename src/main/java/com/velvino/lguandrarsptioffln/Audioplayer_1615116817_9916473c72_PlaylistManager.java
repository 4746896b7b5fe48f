/*
 * Runs playlist work on a background queue: loading a saved playlist from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step records a PlaylistStatus both in a field and in a private SharedPreferences file, and
 * reports the outcome as a local broadcast. Load hands a fresh playlist to AudioService and stores
 * it in the static currentPlaylist. Expand starts from that playlist, replaces it with the result
 * and can chain a save. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the loader or expander that the worker thread is using. Static helpers read the stored
 * status, so other components can tell whether work is in progress without a reference to the
 * service.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled in turn on the single worker thread of IntentService. Fields that
 * onStartCommand or onDestroy also touch run on the main thread, which is why most of them are
 * volatile.
 */
public class Audioplayer_1615116817_9916473c72_PlaylistManager extends IntentService {

    /**
     * Only BCAST_PLAYLIST_NOT_LOADED is built from this prefix. packagePrefix() returns it to
     * callers.
     */
    private static final String PACKAGE_PREFIX = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.";
    public static final String BCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This is 24 * 3,600,000 = 86,400,000 ms, which fits in an int. It is used only when a load
     * intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    public static final int DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;   // 24 hours, in milliseconds
    private static final String ACTION_LOAD_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.action.CANCEL";
    public static final String BCAST_ERROR_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_LOADED_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED_AUDIOPLAYER_1615116817_9916473c72 = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Status lives in this preferences file under PREF_STATUS, so the static readStatus helpers
     * see the last phase written by any instance.
     */
    private static final String PREF_FILE = "com.velvino.lguandrarsptioffln.Audioplayer_1615116817_9916473c72.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The value is the in-memory copy of the stored status. broadcastError and the not-loaded
     * broadcast read it, so callers set the status before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is static, so the loaded or expanded playlist stays available to later intents
     * and to other components after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * One field serves both the reading loader and the writing loader from savePlaylist. A cancel
     * affects whichever one was assigned last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing in the class clears it. A new service instance
     * starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1615116817_9916473c72_PlaylistManager() {
        // The name passed to the superclass becomes the name of the worker thread.
        super(Audioplayer_1615116817_9916473c72_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that opens and
     * reads is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_AUDIOPLAYER_1615116817_9916473c72, null, context, Audioplayer_1615116817_9916473c72_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
     * status is set here, so the caller's LOADING stays; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can mark it cancelled while open or readPlaylist is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check when it was saved, to see whether it needs refreshing,
                    // assuming a positive refresh age has been passed in.
                    long age = now - loader.timestamp;
                    // Example: max age 86,400,000 and a file saved 25 hours ago gives age
                    // 90,000,000, which exceeds the limit, so the status is STALE and null is
                    // returned. A negative age, from a timestamp later than now, is also stale
                    // unless maxAge <= 0.
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and chooses which broadcast to send.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is too stale and so shouldn't be used
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf accepts only exact constant names; setStatus
     * stores value.name(), so the stored string reads back to the same status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String packagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets another component supply the source playlist for a later expand or save intent without
     * going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With a null playlist or an empty or null filename nothing is written. The error
        // broadcast then carries ERROR_SAVING, and it omits the filename when the filename is
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy does not mark the loader cancelled, and
            // isSavingOrExpanding reports true.
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the given playlist for writing. Assigning it to the shared field
            // makes it the target of any later cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Create intent to notify interested parties that saving has finished
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_PLAYLIST_SAVED_AUDIOPLAYER_1615116817_9916473c72);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void saveStatus(String preference, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(preference, value.name());
                // commit() writes synchronously on the worker thread. The new status is therefore
                // stored before any broadcast that follows it, so a receiver calling readStatus
                // sees the same value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which takes the current status field. The
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Create intent to notify interested parties that an error occurred
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR_AUDIOPLAYER_1615116817_9916473c72);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the stored status rather than the instance field, so they need only a
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Get the current value of this singleton from the PREF_FILE shared preference file
        PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Get the current value of this singleton from the PREF_FILE shared preference file
        PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before any broadcast helper runs. onCreate precedes every call to
        // onHandleIntent, which ensures this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is skipped while saving, so a write already in progress is not flagged as
        // cancelled. Otherwise a pending or running loader is marked cancelled through its
        // cancelReason.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_AUDIOPLAYER_1615116817_9916473c72.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request, including the error path.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 applies only when the extra is missing. Intents from
                // createLoadIntent carry 0, which means no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // playlist will be null if it needed refreshing or could not be loaded
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Create intent to notify interested parties that loading has finished
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BCAST_PLAYLIST_LOADED_AUDIOPLAYER_1615116817_9916473c72);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the playlist just
                                // loaded.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            // Create intent to notify interested parties that loading was not successful
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status shows why nothing loaded, for example STALE, NOT_FOUND or
                            // ERROR_LOADING, as set inside loadPlaylist.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_AUDIOPLAYER_1615116817_9916473c72.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Expansion needs a source from an earlier load or from setCurrentPlaylist.
                // Without one it fails at once with ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource. A missing extra leaves 0, and
                    // getStringArray cannot resolve that as a resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename with the flag true
                    // still reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked once here, before any work starts. Later cancels are
                    // caught through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Options, settings, flags and state are carried over from the
                                // source unchanged. Only the track lists come from the resources.
                                expander.options = sourcePlaylist.options;
                                expander.settings = sourcePlaylist.settings;
                                expander.flags = sourcePlaylist.flags;
                                expander.state = sourcePlaylist.state;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any result it produced, so a built
                    // playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which currentPlaylist
                        // becomes too.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Create intent to notify interested parties that expansion has finished
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED_AUDIOPLAYER_1615116817_9916473c72);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later expand or save intent works
                            // on the expanded playlist rather than on the original.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and the saved
                            // broadcast follows the expanded one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or when expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
            } else if (ACTION_SAVE_AUDIOPLAYER_1615116817_9916473c72.equals(action)) {
                // The saved playlist is whatever currentPlaylist holds when this queued intent
                // runs, which may be the result of an earlier expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_AUDIOPLAYER_1615116817_9916473c72.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives. The cancel can
        // therefore reach the loader or expander the worker is using now, instead of waiting in
        // the queue behind it.
        if (intent != null && ACTION_CANCEL_AUDIOPLAYER_1615116817_9916473c72.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }

        // Cancel intents are still handed to the superclass, so they are queued as well, and the
        // cancel branch in onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
