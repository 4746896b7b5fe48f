/*
 * Runs playlist jobs one at a time on a worker thread: LOAD reads a playlist file, EXPAND builds a
 * new playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so the static is-loading and is-saving checks can read progress without
 * binding. Results go out as local broadcasts, and loaded or expanded playlists are also handed to
 * AudioService. CANCEL is acted on in onStartCommand on the main thread, and the volatile flags
 * and helpers carry it to the worker.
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

public class Audioplayer_1615116604_9221ad1356_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance and the static accessors and lasts beyond one
   * service instance; successful LOAD and EXPAND replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by CANCEL and never cleared here, so once it is set, any later LOAD or EXPAND handled
   * by this instance reports cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written by updateStatus; error and not-loaded broadcasts send its name
   * as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1615116604_9221ad1356_PlaylistManager()
  {
    super("Audioplayer_1615116604_9221ad1356_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age; without this extra, onHandleIntent
   * would default to one day.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.LOAD", null, context, Audioplayer_1615116604_9221ad1356_PlaylistManager.class);
    intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, failed, cancelled or throws, having set the matching
   * status first; a cancelled loader leaves the status unchanged. Example: maxAgeMillis 86400000
   * and a timestamp two days old gives age 172800000, so the result is STALE and null, and a
   * timestamp in the future (negative age) is also stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Time is taken before open, so age is measured from when this request began.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a playlist of any age.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            updateStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Parsing only happens after the age check, so a stale file is never read in full.
          playlist = this.loader.readPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException exception)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; a stored string is turned back into the enum
   * by name, matching the name() that saveStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * The prefix shared by every action and broadcast name this class uses.
   */
  public static String getActionPrefix()
  {
    return "com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING;
   * an IOException from write also ends there, while success returns early after the SAVED
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Every status change goes through here, so the field and the stored preference stay the same.
   */
  private void updateStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so a readStatus call made after updateStatus returns sees the new
   * value.
   */
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status as the reason, so callers set the failure status before calling this,
   * as each one here does.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well as LOADING.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    // EXPANDING counts here as well as SAVING.
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be ready before any broadcast; onCreate runs before the first intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled during SAVING, so a write in progress goes on; a pending or
    // running expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // A result is only published if neither the service, the loader nor the expander was
          // cancelled; otherwise the load is reported as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only when a playlist was actually loaded.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            // The not-loaded broadcast carries the status loadPlaylist left, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Read once so the whole expansion works on the same source, even if currentPlaylist is
        // replaced meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so saving can be requested with it, and
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist = null;
          // A CANCEL that arrived before this job started stops it before any resources are read.
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts with the source id and name, and then copies title, author,
              // description and cover art so they carry over.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.title = sourcePlaylist.title;
                this.playlistExpander.author = sourcePlaylist.author;
                this.playlistExpander.description = sourcePlaylist.description;
                this.playlistExpander.coverArt = sourcePlaylist.coverArt;
                // The four arrays are passed in the order files, titles, descriptions, track
                // types.
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before using the result, so a playlist built while cancellation happened is
          // not published.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // Status, AudioService, currentPlaylist and the broadcast are all updated before any
            // save. A save then moves the status on from EXPANDED to SAVING and SAVED, or to
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No current playlist to expand, so the error broadcast has neither filename nor id.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or the
        // filename is unusable.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while an earlier
   * job is still running on the worker instead of waiting behind it in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velvino.lguandrarsptioffln.Audioplayer_1615116604_9221ad1356.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        // onDestroy then cancels any pending or running loader or expander as well; the CANCEL
        // intent itself is still passed to super and reaches onHandleIntent, which does nothing
        // with it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
