/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, checks the playlist's age and publishes it as the static
 * activePlaylist. An expand builds a new Playlist from the active one plus four string-array
 * resources. A save writes the active or freshly expanded playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static is*
 * helpers can read progress; cancellation arrives through onStartCommand, which sets flags the
 * worker thread checks before broadcasting.
 */
package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615035882_c4b245ce47_PlaylistManager extends IntentService
{
   /**
    * Base of every action and broadcast name, and also the name of the SharedPreferences file that
    * holds the status.
    */
   private static final String PLAYLIST_MANAGER_CLASS_NAME = "com.velvino.lguandrarsptioffln.Audioplayer_1615035882_c4b245ce47.PlaylistManager";
   private static final String ACTION_LOAD    = PLAYLIST_MANAGER_CLASS_NAME + ".action.LOAD";
   private static final String ACTION_SAVE  = PLAYLIST_MANAGER_CLASS_NAME + ".action.SAVE";
   private static final String ACTION_EXPAND  = PLAYLIST_MANAGER_CLASS_NAME + ".action.EXPAND";
   private static final String ACTION_CANCEL = PLAYLIST_MANAGER_CLASS_NAME + ".action.CANCEL";
   private static final String  BROADCAST_PLAYLIST_LOADED   = PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
   private static final String  BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String  BROADCAST_PLAYLIST_SAVED  = PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
   private static final String  BROADCAST_PLAYLIST_EXPANDED  = PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
   private static final String  BROADCAST_ERROR    = PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.ERROR";
   /**
    * Extra keys use this prefix rather than PLAYLIST_MANAGER_CLASS_NAME, so senders and receivers
    * must use these exact constants and cannot derive them from the action prefix.
    */
   private static final String EXTRA_PREFIX = "com.velvino.lguandrarsptioffln.PlaylistManager";
   private static final String    EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
   private static final String    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
   private static final String    EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
   private static final String   EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
   private static final String    EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   /**
    * These hold the job in progress; they are volatile because onStartCommand and onDestroy run on
    * the main thread while onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set in onStartCommand when a CANCEL intent arrives; LOAD and EXPAND check it before they
    * broadcast a result.
    */
   private volatile boolean                       cancelled;
   /**
    * The most recent status; setStatus mirrors it to SharedPreferences, and it is copied into
    * error and not-loaded broadcasts.
    */
   private volatile PlaylistStatus                status = PlaylistStatus.UNKNOWN;
   /**
    * Static, so the playlist outlives a single job and a single service instance within the
    * process. LOAD and EXPAND replace it, SAVE reads it, and setCurrentPlaylist lets other code
    * set it.
    */
   private static Playlist activePlaylist;
   /**
    * Runs on the worker thread for each queued intent and dispatches on the action; a null intent
    * or an unknown action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
             String    filename      = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // passes 0, which loadPlaylist treats as no age limit.
            long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
            // A null or empty filename fails at once without creating a loader; the error
            // broadcast then carries no filename extra when it is null.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
             Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
             // Cancellation takes priority over success: even a non-null playlist is reported as
             // CANCELLED_LOADING when the flag or either worker says it was cancelled.
             if (cancelled || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (loadedPlaylist != null)
            {
               if (loadedPlaylist != null)
               {
                  Intent playlistLoadedIntent = new Intent();
                  playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                   // The playlist becomes active before the broadcast goes out, so a receiver that
                   // calls getCurrentPlaylist sees it. The status stays FRESH, as loadPlaylist set
                   // it.
                   activePlaylist = loadedPlaylist;
                  playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                  broadcastManager.sendBroadcast(playlistLoadedIntent);
               }
            }
            else
            {
               // A null result without cancellation: the status set inside loadPlaylist, such as
               // STALE, NOT_FOUND or ERROR_LOADING, is sent so receivers can tell why.
               Intent playlistNotLoadedIntent = new Intent();
               playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
             Playlist expandedPlaylist = null;
             // The static is read once, so the rest of the job works on one playlist even if
             // setCurrentPlaylist replaces it meanwhile.
             Playlist  currentPlaylist = activePlaylist;
             if (currentPlaylist == null)
             {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
             }
             String    expandedId      = currentPlaylist.id;
             // Each id defaults to 0 when its extra is absent. Callers must supply all four, since
             // getStringArray throws Resources.NotFoundException for an id that does not exist and
             // nothing here catches it.
             int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
             int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
             int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
             int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
             String filename         = intent.getStringExtra(EXTRA_FILENAME);
             // Saving follows only if the caller asked for it and gave a non-empty name. A null
             // filename still passes this test and is later rejected by savePlaylist with
             // ERROR_SAVING.
             boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
             // A pending cancel ends the job before any resources are read, reporting the id of
             // the active playlist.
             if (cancelled)
             {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
             }
             else if (currentPlaylist != null)
             {
                Resources resources = getResources();
                if (resources != null)
                {
                   String[] files           = null;
                    String[] titles          = null;
                    String[] descriptions    = null;
                    String[] trackTypeLabels = null;
                   // The expander is stored in the field so that onStartCommand and onDestroy can
                   // cancel it while expand runs. It is built with the current playlist's id and
                   // name.
                   expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.name);
                   if (expander != null)
                   {
                      files = resources.getStringArray(filesResId);
                      titles = resources.getStringArray(titlesResId);
                      descriptions = resources.getStringArray(descriptionsResId);
                      trackTypeLabels = resources.getStringArray(trackTypesResId);
                      // Metadata the constructor does not take is copied from the current
                      // playlist, so the expanded playlist keeps it.
                      expander.description = currentPlaylist.description;
                      expander.author      = currentPlaylist.author;
                      expander.category       = currentPlaylist.category;
                      expander.artwork  = currentPlaylist.artwork;
                      // The four arrays are passed in the order files, titles, descriptions, track
                      // types; build then produces the new playlist.
                      expandedPlaylist =
                              expander.expand(files,
                                      titles,
                                      descriptions,
                                      trackTypeLabels)
                                      .build();
                   }
                }
             }
             // A cancel during expand discards any result, and the error carries the id captured
             // before expanding.
             if (expander != null && expander.isCancelled())
             {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedId);
             }
             else if (expandedPlaylist != null)
             {
                setStatus(PlaylistStatus.EXPANDED);
                 // AudioService is told before the broadcast is sent and before activePlaylist is
                 // replaced.
                 AudioService.onPlaylistExpanded(expandedPlaylist);

                 if (expandedPlaylist != null)
                {
                   Intent playlistExpandedIntent = new Intent();
                   playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                   playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only at this point does the expanded playlist replace the active one.
                    activePlaylist = expandedPlaylist;
                   playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                   broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // The save uses expandedPlaylist directly, and the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpand)
                {
                   savePlaylist(expandedPlaylist, filename);
                }
             }
             else
             {
                // Reached when getResources returned null or build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedId);
             }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
             // SAVE writes whatever playlist is active at the time; a null active playlist or a
             // missing filename ends in ERROR_SAVING.
             Playlist playlistToSave = activePlaylist;
             String   filename       = intent.getStringExtra(EXTRA_FILENAME);
             savePlaylist(playlistToSave, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   /**
    * The broadcast manager is created here, before any intent is handled, because every broadcast
    * path uses it.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   /**
    * onStartCommand runs on the main thread as soon as an intent is delivered, whereas
    * onHandleIntent sees it only after earlier jobs finish. Handling CANCEL here lets it reach a
    * job that is already running; the intent is still passed to super and queued, and
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               // The loader is marked by setting its cancel reason, while the expander is stopped
               // through its cancel method.
               loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation of
            // workers.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is not interrupted: during SAVING the loader field holds the writer
      // built by savePlaylist.
      if (status != PlaylistStatus.SAVING
              && loader != null
              && (loader.isPending() || loader.isRunning()))
      {
         loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * The name passed to super becomes the name of the IntentService worker thread.
    */
   public Audioplayer_1615035882_c4b245ce47_PlaylistManager()
   {
      super("Audioplayer_1615035882_c4b245ce47_PlaylistManager");
   }

   /**
    * Receivers can use this to match action names; extras use EXTRA_PREFIX instead.
    */
   public static String getActionPrefix()
   {
      return PLAYLIST_MANAGER_CLASS_NAME + ".";
   }

   static Intent createLoadIntent(Context ctx, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1615035882_c4b245ce47_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 turns off the freshness check, so this intent accepts a playlist of any
      // age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   private final static String STATUS = "STATUS";
   /**
    * Returns the status last committed by setStatus, or UNKNOWN when none is stored. valueOf
    * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_CLASS_NAME, MODE_PRIVATE);
      if (preferences != null && preferences.contains(STATUS))
      {
         status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   } 
   /**
    * EXPANDING counts as loading here and also as saving in isSaving, so during an expand all
    * three helpers return true.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING
              || status == PlaylistStatus.EXPANDING;
   }
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING
              || status == PlaylistStatus.EXPANDING;
   }
   /**
    * This returns null when the file is missing, unreadable, stale, invalid or cancelled. If the
    * load is cancelled, status stays LOADING; a failed header sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      // The loader is stored in the field before open, so a CANCEL that arrives during the load
      // can mark it.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before open, so opening time does not count toward the age.
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age of
            // 90,000,000 exceeds maxAge, so the status becomes STALE.
            long nowMillisecs = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled()
                    && !loader.hasFailed())
            {
               // A non-positive maximum age accepts a playlist of any age.
               boolean isFresh = true;
               if (maxAgeMillisecs > 0)
               {
                  long ageMillisecs = nowMillisecs - loader.timestamp; 
                  // A negative age, meaning a timestamp in the future, is also treated as stale.
                  isFresh = (ageMillisecs >= 0
                          && ageMillisecs <= maxAgeMillisecs);
               }
               if (!isFresh)
               {
                  playlist = null;
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The body is read only after the header passes the age check. AudioService is
                  // notified here, even if onHandleIntent later reports the load as cancelled.
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is caught before IOException, so a missing file gets NOT_FOUND
            // rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   } 

   /**
    * Checks its inputs, then writes through a PlaylistLoader that wraps the playlist. It ends in
    * SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast; only IOException is
    * caught.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field; because the status is SAVING during the write, onDestroy
      // leaves this writer alone.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
         return;
      }
      try
      {
         loader.write(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      activePlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return activePlaylist;
   }

   /**
    * Every change is committed to SharedPreferences on the calling thread, so readStatus sees it
    * as soon as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      persistStatus(STATUS, status);
   }

   private void persistStatus(String key, PlaylistStatus status)
   {
      SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_CLASS_NAME, MODE_PRIVATE);
      if (preferences != null)
         {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null)
         {
            preferencesEditor.putString(key, status.name());
            // commit writes synchronously and returns only when the write is done, unlike apply.
            preferencesEditor.commit();
         }
      }
   }

   /**
    * Set in onCreate; the broadcast helpers depend on onCreate having run first.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   private void broadcastSaved(String filename)
   {
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(playlistSavedIntent);
   }

   /**
    * The status extra comes from the status field, so callers set the status before calling; the
    * filename and id are added only when non-null.
    */
   private void broadcastError(String filename, String id)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(errorIntent);
   }
}
