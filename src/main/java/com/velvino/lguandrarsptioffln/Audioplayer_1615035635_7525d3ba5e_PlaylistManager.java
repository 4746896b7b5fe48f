/*
 * Runs playlist work on a background worker thread: each queued request loads a playlist from a
 * named file, expands the current playlist with track lists taken from string-array resources, or
 * saves the current playlist to a file. Progress is kept in a volatile field and also in a private
 * shared-preferences entry, so other components can poll it through the static status readers.
 * Each outcome is announced with a local broadcast whose action starts with the shared prefix. The
 * loaded or expanded playlist sits in a static field that later expand and save requests read, so
 * one of those must succeed before they have anything to work on. A cancel request is handled on
 * the main thread before queuing: it flags the active loader or expander and stops the service.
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

public class Audioplayer_1615035635_7525d3ba5e_PlaylistManager
        extends IntentService
{
    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand
     * before the intent joins the worker queue.
     */
    private static final String ACTION_LOAD =
            "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager.action.CANCEL";

    /**
     * Private preferences file that holds the last status under STATUS_KEY, so readStatus can
     * report progress from any context, including after this service instance is destroyed.
     */
    private static final String STATUS_PREFS =
            "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID also travel on the result broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default maximum age for a load intent that carries no age extra: 86,400,000 ms, which is 24
     * hours.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives each service instance; it is set after a successful load or expansion
     * and read by later expand and save requests.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset, so any later load or expand handled by this
     * same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1615035635_7525d3ba5e_PlaylistManager()
    {
        // The name passed to IntentService becomes the name of its worker thread.
        super(Audioplayer_1615035635_7525d3ba5e_PlaylistManager.class.getSimpleName());
    }

    /**
     * Every broadcast action this service sends is this prefix plus a suffix such as
     * "broadcast.PLAYLIST_LOADED", so receivers must register for the full string.
     */
    public static String getPrefix()
    {
        return "com.velvino.lguandrarsptioffln.Audioplayer_1615035635_7525d3ba5e.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; the 24-hour default applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1615035635_7525d3ba5e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                rv = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }

    /**
     * Replaces the playlist that expand and save requests work on; with null, expand reports
     * ERROR_EXPANDING and save reports ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay inside this app's process. onCreate runs before onStartCommand and
        // the worker, so the manager exists before any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is writing the file, so it is not flagged; a load
        // in progress is. An expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status)
    {
        // Updates the field read by onDestroy and by error broadcasts, then persists the value for
        // readStatus.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent saved = new Intent();
        saved.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Carries the current status name, which tells receivers which step failed. Filename and
     * playlist id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent error = new Intent();
        error.setAction(getPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order, so a save queued after
        // a load sees the playlist that load stored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is missing; intents from
                // createLoadIntent carry 0, which turns the age check off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is dropped and CANCELLED_LOADING is reported. The expander test also
                    // catches a cancelled expansion left over from an earlier request on this
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loaded = new Intent();
                            loaded.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver reacting to
                            // PLAYLIST_LOADED can already fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                    else
                    {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion builds a new playlist from this source's id, title and metadata
                // and leaves the source object itself unchanged.
                final Playlist source = currentPlaylist;
                if (source != null)
                {
                    final String sourceId = source.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // then throws Resources.NotFoundException out of this handler.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the boolean extra and a filename other than the empty string. A
                    // null filename still passes this test, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel that arrived before this request started ends it at once, reporting
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    }
                    else if (source != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // the expansion runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypeStrings = res
                                        .getStringArray(trackTypesResourceId);
                                // Copies the source metadata so the expanded playlist keeps its
                                // author, category, description and image.
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypeStrings).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }

                    // As on the load path, cancellation takes precedence over a playlist that was
                    // built anyway.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the new playlist before the shared playlist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent expanded = new Intent();
                            expanded.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread, so SAVED or ERROR_SAVING replaces
                            // EXPANDED as the stored status, and the save broadcast follows the
                            // expanded one.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request instead of waiting its turn.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is set first, so a request that has not yet created its loader or
                // expander still sees the cancel.
                this.cancelled = true;
                if (loader != null)
                {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service even if requests
                // remain queued; onDestroy then flags any loader or expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it
        // when it is reached.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist rv = null;
        // Stored in the field before opening, so a cancel that arrives during open can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before the file is opened, so the duration of open adds nothing to
                // the computed age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader yields null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        final long playlistLoadedTime = loader.timestamp;
                        // For example, with the 24-hour default a file stamped 25 hours ago gives
                        // an age of 90,000,000 ms and is STALE, and a timestamp one second in the
                        // future gives an age of -1000 and is also STALE.
                        final long age = now - playlistLoadedTime;
                        // A positive maximum age rejects playlists that are too old or dated in the future.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            rv = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before the caller checks
                            // for cancellation and possibly discards it.
                            AudioService.onPlaylistLoaded(rv);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true and is cleared only after a successful write, so a null playlist, a null or
        // empty name and a failed write all reach the single ERROR_SAVING report below.
        boolean error = true;

        if (playlist != null)
        {
            if (filename != null)
            {
                if (!"".equals(filename))
                {
                    setStatus(PlaylistStatus.SAVING);
                    // Reusing the loader field lets onDestroy recognise a write in progress
                    // through the SAVING status and leave it running.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader != null)
                    {
                        try
                        {
                            loader.write(this, filename);
                            // SAVED is stored before the broadcast, so receivers that call
                            // readStatus already see it.
                            setStatus(PlaylistStatus.SAVED);
                            broadcastSaved(filename);
                            error = false;
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
