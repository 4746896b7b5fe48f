package com.velvino.lguandrarsptioffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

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
	 * Action and broadcast names all start with this prefix, so receivers can filter on it.
	 */
	public static String getPrefix(){return NAME+".";}
	public Audioplayer_1615117438_b191a1fa56_PlaylistManager() {super("Audioplayer_1615117438_b191a1fa56_PlaylistManager");}

	// GETTERS AND SETTERS:
	/** Shared preferences key of the status. */
	private static final String s_KEY_STATUS="STATUS";
	private static Playlist currentPlaylist=null;
	static Playlist getCurrentPlaylist(){return currentPlaylist;}
	static void setCurrentPlaylist(Playlist mP) {
		currentPlaylist=mP;
	}
	/**
	 * The status is also written to shared preferences so other components can read it through
	 * getStatus without a reference to this service.
	 */
	private void setStatus(PlaylistStatus s){this.status=s; putStatus(s_KEY_STATUS, s);}
	/** Reads the last status stored in the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper c){
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus r=PlaylistStatus.UNKNOWN;
		SharedPreferences sP=c.getSharedPreferences(NAME, 0);
		if(null!=sP && sP.contains(s_KEY_STATUS)){r=PlaylistStatus.valueOf(sP.getString(s_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));}
		return r;
	}
	static boolean isExpanding(ContextWrapper c){return getStatus(c)==PlaylistStatus.EXPANDING;}
	static boolean isSavingOrExpanding(ContextWrapper c){
		final PlaylistStatus mStatus=getStatus(c);
		return mStatus==PlaylistStatus.SAVING||mStatus==PlaylistStatus.EXPANDING;
	}
	/**
	 * Also true while expanding, because an expand follows a load and the playlist is not final
	 * until it ends.
	 */
	static boolean isLoading(ContextWrapper c){
		final PlaylistStatus mStatus=getStatus(c);
		return mStatus==PlaylistStatus.LOADING ||
		mStatus==PlaylistStatus.EXPANDING;
	}

	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

	@Override public void onCreate(){
		super.onCreate();
		mBroadcastManager= android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never stopped here, so a file being written is not abandoned
		// halfway. Only a load is marked STOPPED.
		if(status!= PlaylistStatus.SAVING && null!= loader && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if(null!= expander && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued. Cancel must act here because
	 * onHandleIntent handles intents one at a time on a worker thread, so a queued cancel would
	 * wait behind the work it should stop. The cancel intent is still passed on and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent mI) {
		if(mI != null) {
			final String action = mI.getAction();
			///////////////////////////////////// LOAD IN A NEW PLAYLIST: /////////////////////////////////

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String mFILENAME=mI.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 = 86,400,000 ms. This one-day limit applies only when the extra is
				// absent; a value of 0 or less disables the check.
				final long k_1Day=24*60*60*1000;
				final long mMAX_AGE_MILLISECS=
				mI.getLongExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", k_1Day);
				if(null!=mFILENAME&& !"".equals(mFILENAME)) {
					final Playlist mP= loadPlaylist(mFILENAME, mMAX_AGE_MILLISECS);

					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// finished loading is still discarded as cancelled.
					if (cancelled ||
					(null!=loader&&loader.isCancelled()) || (null!=expander&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(mFILENAME, null);
					} else {
						if(null!=mP) {
							if (null!=mP){
								final Intent i3 = new Intent();
								i3.setAction(NAME+".broadcast.PLAYLIST_LOADED");
								i3.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist=mP;
								i3.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", mFILENAME);
								i3.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", mP.id);
								mBroadcastManager.sendBroadcast(i3);
							}
						} else {
							final Intent i4 = new Intent();
							i4.setAction(NAME+".broadcast.PLAYLIST_NOT_LOADED");
							i4.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							i4.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
							i4.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", mFILENAME);
							mBroadcastManager.sendBroadcast(i4);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(mFILENAME, null);
				}
			///////////////////////////////////// EXPAND A LOADED PLAYLIST WITH AUXILIARY INFO: /////////////////////////////////
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist mP= getCurrentPlaylist();
				if(null!=mP) {
					final String mID=mP.id;
					Playlist newPlaylist=null;
					final int mFILES_RES_ID=mI.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILES_RES_ID", 0);
					final int mTITLES_RES_ID=mI.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int mDESCRIPTIONS_RES_ID=mI.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int mTRACK_TYPES_RES_ID=mI.getIntExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String mFILENAME=mI.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
					// When FILENAME is absent this is still true if the flag is set, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean mSAVE_AFTER_EXPANDING=!"".equals(mFILENAME)&&mI.getBooleanExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mP.id);
						return;
					} else if(null!=mP) {
						final Resources mR = getResources();
						if(null!=mR){
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread.
							expander= new Playlist.PlaylistExpander(mP.id, mP.name);
							if(null!=expander){
								final String[] mFiles=mR.getStringArray(mFILES_RES_ID);
								final String[] mTitles=mR.getStringArray(mTITLES_RES_ID);
								final String[] mDescriptions=mR.getStringArray(mDESCRIPTIONS_RES_ID);
								final String[] mTrackTypes=mR.getStringArray(mTRACK_TYPES_RES_ID);
								final Playlist.PlaylistExpander mExpander=expander;
								// carry the playlist's own attributes over to the expanded playlist
								mExpander.description=mP.description;
								mExpander.artist=mP.artist;
								mExpander.album=mP.album;
								mExpander.artwork=mP.artwork;
								newPlaylist= mExpander.expand(mFiles, mTitles, mDescriptions, mTrackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if(null!=expander&&expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mID);
					}else {
						if (null != newPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if(null!=newPlaylist){
								final Intent i3 = new Intent();
								i3.setAction(NAME+".broadcast.PLAYLIST_EXPANDED");
								i3.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers see the expanded
								// playlist.
								currentPlaylist=newPlaylist;
								i3.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								mBroadcastManager.sendBroadcast(i3);
							}
							if(mSAVE_AFTER_EXPANDING){
								savePlaylist(newPlaylist, mFILENAME);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, mID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			///////////////////////////////////// SAVE THE LOADED PLAYLIST TO A FILE: /////////////////////////////////
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist mP= getCurrentPlaylist();
				final String mFILENAME=mI.getStringExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME");
					// A missing current playlist or an empty filename ends in ERROR_SAVING and an
					// error broadcast.
					savePlaylist(mP, mFILENAME);
			}
		}
	}
	private Playlist loadPlaylist(String mFILENAME, final long mMAX_AGE_MILLISECS){
		Playlist mP=null;
		// Held in a field so a cancel request or onDestroy can reach the loader while it runs.
		loader= new Playlist.PlaylistLoader();
		if(null!= loader){
			try {
				// The time is taken before open, so time spent opening does not add to the age.
				final long now = System.currentTimeMillis();
				loader.open(this, mFILENAME);
				if(!loader.isCancelled() && !loader.hasFailed()){
					final long mDATE_CREATED=loader.timestamp;
					final long age = now - mDATE_CREATED;
					// A timestamp in the future (age < 0) also counts as stale. Example: with a
					// limit of 86,400,000 ms, a file 25 hours old has an age of 90,000,000 ms, so
					// it is reported STALE and not read.
					if (mMAX_AGE_MILLISECS > 0 && ( age < 0 || age > mMAX_AGE_MILLISECS)) {//too old
						setStatus(PlaylistStatus.STALE);
					}else {
						mP=loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(mP);
					}
				}else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException e){
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return mP;
	}

	/**
	 * Every path ends with either SAVED and a saved broadcast, or ERROR_SAVING and an error
	 * broadcast. The SAVING status set here stops onDestroy from marking this loader STOPPED.
	 */
	private void savePlaylist(Playlist mP, String mFILENAME){
		if(null!=mP&&null!=mFILENAME&&!"".equals(mFILENAME)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(mP);
			if (null==loader){
				return;
			}
			try {
				loader.write(this, mFILENAME);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(mFILENAME);
				return;
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(mFILENAME, null);
	}
	private void broadcastSaved(String mFILENAME){
		final Intent i3 = new Intent();
		i3.setAction(NAME+".broadcast.PLAYLIST_SAVED");
		i3.addCategory(Intent.CATEGORY_DEFAULT);
		i3.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", mFILENAME);
		mBroadcastManager.sendBroadcast(i3);
	}
	/**
	 * Null arguments are left out of the intent; STATUS is always included.
	 */
	private void broadcastError(String mFILENAME, String playlistId){
		final Intent i4 = new Intent();
		i4.setAction(NAME+".broadcast.ERROR");
		i4.addCategory(Intent.CATEGORY_DEFAULT);
		i4.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.STATUS", this.status.name());
		if(null!= mFILENAME){i4.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", mFILENAME);}
		if(null!= playlistId){i4.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		mBroadcastManager.sendBroadcast(i4);
	}

	private void putStatus(String key, PlaylistStatus s){
			SharedPreferences mSharedPreferences =
			getSharedPreferences(NAME, 0);
		if (null != mSharedPreferences) {
			final SharedPreferences.Editor mSharedPreferencesEdit = mSharedPreferences.edit();
			if (null != mSharedPreferencesEdit) {
				mSharedPreferencesEdit.putString(key, s.name());
				// commit writes synchronously, so the status is stored before the broadcasts that
				// follow.
				mSharedPreferencesEdit.commit();
			}
			}
	}

	static Intent createLoadIntent(Context c, String mFILENAME){
		final Intent m= new Intent(ACTION_LOAD,
		null, c, Audioplayer_1615117438_b191a1fa56_PlaylistManager.class);
		m.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.FILENAME", mFILENAME);
		// A maximum age of 0 turns off the staleness check for loads started through this intent.
		m.putExtra("com.velvino.lguandrarsptioffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return m;
	}
}
