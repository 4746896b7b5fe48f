/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled at once in onStartCommand by setting a flag and flagging the current
 * loader or expander. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other classes can poll it through the static getStatus helpers. Each outcome
 * goes out as a local broadcast carrying the status name, file name or playlist id. A loaded or
 * expanded playlist becomes the static current playlist, which expand and save then read, so both
 * depend on an earlier successful load.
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

/** INTENT SERVICE FOR ASYNCHRONOUSLY LOADING, EXPANDING AND SAVING PLAYLISTS. */
public class Audioplayer_1615117438_b191a1fa56_PlaylistManager extends IntentService {
	// IntentService methods and fields:
	private static final String NAME= "com.velvino.lguandrarsptioffln.Audioplayer_1615117438_b191a1fa56.PlaylistManager";

	/** Load a playlist file to make it the current playlist.
	 * Extras: FILENAME stringExtra, MAX_AGE_MILLISECS longExtra reports the playlist as stale if too old (0 or less to not check). */
	public static final String ACTION_LOAD = NAME+".action.LOAD";

	/** Expand the current playlist with the file, title, description and track type array resources. */
	public static final String ACTION_EXPAND = NAME+".action.EXPAND";

	/** Save the current playlist to a file. */
	public static final String ACTION_SAVE = NAME+".action.SAVE";

	/** Cancel the current loading or expanding operation, if any. */
	public static final String ACTION_CANCEL = NAME+".action.CANCEL";

	/** The current playlist loader or saver. */
	private volatile Playlist.PlaylistLoader loader;

	/** The current playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set when a cancel request arrives. */
	private volatile boolean cancelled= false;
	/** The last status, also stored in the shared preferences. */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;


	/**
	 * Every action and broadcast action built here starts with this prefix, so callers can match
	 * them by it.
	 */
	public static String getPrefix(){return NAME+".";}
	/**
	 * The string passed to super names the IntentService worker thread.
	 */
	public Audioplayer_1615117438_b191a1fa56_PlaylistManager() {super("Audioplayer_1615117438_b191a1fa56_PlaylistManager");}

	// GETTERS AND SETTERS:
	/** Shared preferences key of the status. */
	private static final String s_KEY_STATUS="STATUS";
	/**
	 * Static, so the playlist outlives a destroyed service instance and is shared with package
	 * classes through the getter and setter.
	 */
	private static Playlist currentPlaylist=null;
	static Playlist getCurrentPlaylist(){return currentPlaylist;}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	/**
	 * The field feeds the STATUS extra of later broadcasts, and the stored copy serves the static
	 * readers below.
	 */
	private void setStatus(PlaylistStatus status){this.status=status; putStatus(s_KEY_STATUS, status);}
	/** Reads the last status stored in the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper context){
		// UNKNOWN is returned when nothing has been stored yet; otherwise the enum name written by
		// putStatus is turned back with valueOf.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if(null!=preferences && preferences.contains(s_KEY_STATUS)){status=PlaylistStatus.valueOf(preferences.getString(s_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));}
		return status;
	}
	static boolean isExpanding(ContextWrapper context){return getStatus(context)==PlaylistStatus.EXPANDING;}
	static boolean isSavingOrExpanding(ContextWrapper context){
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading too, so a caller polling this sees both phases of getting a
	 * usable playlist.
	 */
	static boolean isLoading(ContextWrapper context){
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.LOADING ||
		status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Created in onCreate, so every broadcast stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

	@Override public void onCreate(){
		super.onCreate();
		mBroadcastManager= android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never stopped here, so a file being written is not abandoned
		// halfway. Only a load is marked CANCELLED.
		if(status!= PlaylistStatus.SAVING && null!= loader && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if(null!= expander && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while onHandleIntent is busy with an earlier request.
		if(intent!=null) {
			final String action=intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled= true;
				if(null!= loader) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if(null!= expander){expander.cancel();}
				stopSelf();
			}
		}
		// A CANCEL intent is queued as well, but onHandleIntent has no branch for it and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			///////////////////////////////////// LOAD IN A NEW PLAYLIST: /////////////////////////////////

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName=intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
				// The one-day limit applies only when the extra is absent; a value of 0 or less
				// disables the check.
				final long maxAgeMillis=
				intent.getLongExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and goes straight to ERROR_LOADING.
				if(null!=fileName&& !"".equals(fileName)) {
					final Playlist playlist= loadPlaylist(fileName, maxAgeMillis);

					// Cancellation wins over a successful read: a playlist already read is dropped
					// and CANCELLED_LOADING is broadcast instead.
					if (cancelled ||
					(null!=loader&&loader.isCancelled()) || (null!=expander&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if(null!=playlist) {
							if (null!=playlist){
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(NAME+".broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								currentPlaylist=playlist;
								loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								mBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(NAME+".broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
							mBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			///////////////////////////////////// EXPAND A LOADED PLAYLIST WITH AUXILIARY INFO: /////////////////////////////////
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is set before any check, so even the no-playlist error path passes
				// through it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist= getCurrentPlaylist();
				if(null!=playlist) {
					final String playlistId=playlist.id;
					Playlist newPlaylist=null;
					// All four IDs must name string-array resources, because each one is read with
					// getStringArray below.
					final int filesResId=intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId=intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId=intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId=intent.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName=intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a file name other than empty; a null name
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding=!"".equals(fileName)&&intent.getBooleanExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that came before expansion starts ends the request here with no
					// expander built.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(null!=playlist) {
						final Resources resources = getResources();
						if(null!=resources){
							// The expander starts from the current playlist's id and name, and the
							// lines below copy over its other attributes.
							expander= new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(null!=expander){
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								// carry the playlist's own attributes over to the expanded playlist
								expander.description=playlist.description;
								expander.artist=playlist.artist;
								expander.album=playlist.album;
								expander.artwork=playlist.artwork;
								newPlaylist= expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() wins over any playlist it built.
					if(null!=expander&&expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else {
						if (null != newPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service gets the expanded playlist before it replaces the
							// current one and the broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);
							if(null!=newPlaylist){
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(NAME+".broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=newPlaylist;
								expandedIntent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								mBroadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if(saveAfterExpanding){
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a playlist loaded earlier; without one no resources are
					// read.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			///////////////////////////////////// SAVE THE LOADED PLAYLIST TO A FILE: /////////////////////////////////
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist= getCurrentPlaylist();
				final String fileName=intent.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
					// A missing current playlist or file name makes savePlaylist report
					// ERROR_SAVING.
					savePlaylist(playlist, fileName);
			}
		}
	}
	/**
	 * Returns a playlist only on the FRESH path; otherwise it returns null and leaves the status
	 * at STALE, NOT_FOUND or ERROR_LOADING for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillis){
		Playlist playlist=null;
		// Stored in the field so onStartCommand and onDestroy can flag this loader while it runs.
		loader= new Playlist.PlaylistLoader();
		if(null!= loader){
			try {
				// The time is taken before open, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()){
					final long age = now - loader.timestamp;
					// With the default maximum of 86,400,000 ms, a timestamp two days old gives an
					// age of 172,800,000, so the playlist is STALE and never read. A timestamp in
					// the future gives a negative age, which is also stale.
					if (maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis)) {//too old
						setStatus(PlaylistStatus.STALE);
					}else {
						playlist=loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path ends with either SAVED and a saved broadcast, or ERROR_SAVING and an error
	 * broadcast. The SAVING status set here stops onDestroy from marking this loader CANCELLED.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		if(null!=playlist&&null!=fileName&&!"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			// The writer goes into the loader field, and the SAVING status set just above keeps
			// onDestroy from flagging it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null==loader){
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returning here skips the error reporting below.
				return;
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		// Reached when the playlist or file name is missing or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	private void broadcastSaved(String fileName){
		final Intent intent = new Intent();
		intent.setAction(NAME+".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
		mBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The STATUS extra comes from the field, so setStatus must run before this; null ids are left
	 * out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId){
		final Intent intent = new Intent();
		intent.setAction(NAME+".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
		if(null!= fileName){intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);}
		if(null!= playlistId){intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the caller broadcasts;
	 * blocking is acceptable on the worker thread.
	 */
	private void putStatus(String key, PlaylistStatus status){
			SharedPreferences preferences =
			getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
			}
	}

	static Intent createLoadIntent(Context context, String fileName){
		final Intent intent= new Intent(ACTION_LOAD,
		null, context, Audioplayer_1615117438_b191a1fa56_PlaylistManager.class);
		intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check that otherwise defaults to one day.
		intent.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
