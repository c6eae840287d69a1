/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, and saves the
 * current playlist to a file. Each step records its progress as a PlaylistStatus in mStatus and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. Each outcome is reported as a local broadcast. The current playlist lives in a static
 * field shared by the three actions, so EXPAND and SAVE work on whatever the last successful load
 * or expand left there. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or expanding.
 */
package com.melrorio.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melrorio.songs.Playlist.PlaylistExpander;
import com.melrorio.songs.Playlist.PlaylistLoader;
import com.melrorio.songs.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584440163_bed4adb531_PlaylistManager extends IntentService
{
	// This is just a default, it may be overriden by the intents that
	// call it
	private final static long  DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60000;

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here resets
	 * it, so after a cancel every later LOAD in this instance reports CANCELLED_LOADING, and so
	 * does every later EXPAND that has a current playlist.
	 */
	private volatile boolean         mCancelled = false;
	/**
	 * The last status passed to setStatus. Error and NOT_LOADED broadcasts send its name, and
	 * onDestroy reads it to decide whether to leave the loader alone.
	 */
	private volatile PlaylistStatus  mStatus    = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save. onStartCommand and onDestroy cancel it from the main
	 * thread by setting its state field.
	 */
	private volatile PlaylistLoader  mLoader;
	private volatile PlaylistExpander mExpander;

	/**
	 * Shared by all instances and by the static accessors. It is set only after a successful load
	 * or expand, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every result is sent through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager mBroadcaster;


	/**
	 * Doubles as the shared preferences file name.
	 */
	private static final String BASE_STRING = "com.melrorio.songs.Audioplayer_1584440163_bed4adb531.PlaylistManager";
	public  static final String BASE_ACTION = BASE_STRING + ".";

	// Extras use a prefix without the generated part of the class name
	private static final String EXTRA_BASE = "com.melrorio.songs.PlaylistManager.extra.";

	/**
	 * Request actions dispatched in onHandleIntent; CANCEL does its work in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD   = BASE_ACTION + "action.LOAD";
	public static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
	public static final String ACTION_SAVE   = BASE_ACTION + "action.SAVE";
	public static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";

	/**
	 * Result broadcasts. ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status name
	 * that explains the outcome.
	 */
	public static final String ACTION_PLAYLIST_LOADED     = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR               = BASE_ACTION + "broadcast.ERROR";

	public static final String EXTRA_STATUS                  = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME                = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID            = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID             = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * A value of zero or below turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME         = BASE_STRING;
	/**
	 * The status is stored as its enum name under this key.
	 */
	private static final String PREFS_STATUS       = "STATUS";


	// A custom Constructor is required for an IntentService
	public  Audioplayer_1584440163_bed4adb531_PlaylistManager () {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1584440163_bed4adb531_PlaylistManager");
	}


	/**
	 * Builds a LOAD intent with max age 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent (Context context, final String playlistFile) {
		Intent intent = new Intent (ACTION_LOAD, null, context,
			Audioplayer_1584440163_bed4adb531_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}


	/**
	 * Set the current playlist (if any is selected)
	 * @param playlist the playlist to make current
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		Audioplayer_1584440163_bed4adb531_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so code outside the service can see progress.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences (
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains (PREFS_STATUS)) {
				returnValue = PlaylistStatus.valueOf (prefs.getString (
					PREFS_STATUS, 
						PlaylistStatus.UNKNOWN .name()));
			}
		}
		return returnValue;
	}

	/**
	 * Return true if the stored status says a playlist is being expanded
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		boolean returnValue = false;
		PlaylistStatus status = readStatus (contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Return true if the stored status says a playlist is being loaded or
	 * expanded
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		boolean returnValue = false;
		PlaylistStatus status = readStatus (contextWrapper);
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING) {
				returnValue = true;
		}
		return returnValue;
	}

	/**
	 * True while SAVING or EXPANDING. An EXPAND that saves afterwards moves through EXPANDING,
	 * EXPANDED, SAVING, then SAVED or ERROR_SAVING.
	 */
	static boolean isSavingOrExpanding (
		ContextWrapper contextWrapper)
	{
		boolean returnValue = false;
		PlaylistStatus status = readStatus (contextWrapper);
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING) {
				returnValue = true;
		}
		return returnValue;
	}



	/**
	 * Return the prefix the playlist manager gives to its intents.
	 * @return the action prefix
	 */
	public static String getActionPrefix () {
		return BASE_ACTION;
	}




	/**
	 * Load a playlist from a file.  Returns null if the file is older
	 * than maxAge (when maxAge is positive), missing or unreadable; the
	 * status is set accordingly.
	 *
	 * @param file the filename to load from
	 * @param maxAge the maximum age of the file in milliseconds
	 */
	private Playlist loadPlaylist (final String file, final long maxAge) {
		Playlist returnValue = null;
		mLoader = new PlaylistLoader();
		if (mLoader != null) {
			try {
				long currentTime = System.currentTimeMillis();

				// open may throw FileNotFoundException, which becomes NOT_FOUND below; any other
				// IOException becomes ERROR_LOADING.
				mLoader.open (this, file);
				// A cancelled load returns null without changing the status, which stays LOADING;
				// the caller then checks the cancel flags. A failed one sets ERROR_LOADING.
				if (mLoader.isCancelled() == false &&
				 	mLoader.hasFailed() == false) {
						long fileAge = currentTime - 
							mLoader.savedMillis;
					// Example with maxAge 86,400,000: a file whose savedMillis is 90,000,000 ms
					// before currentTime has fileAge 90,000,000, which exceeds maxAge, so the
					// status is STALE and null is returned without reading. A negative age, from a
					// save time later than now, is also STALE.
					if (maxAge > 0L) {
						if (fileAge < 0 || fileAge > maxAge) {
							setStatus (PlaylistStatus.STALE);
							return returnValue;
						}
					}
					// FRESH is stored and AudioService is told before onHandleIntent makes this
					// playlist current and broadcasts it.
					returnValue = mLoader.read(this);
					setStatus (PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded (returnValue);
				} else if (mLoader.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException ex) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException             ex) {
				ex.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/**
	 * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty file name, or an
	 * IOException during write all end in ERROR_SAVING and an error broadcast carrying the file
	 * name.
	 */
	private void savePlaylist (final Playlist playlist, final String file) {
		if (playlist != null && file != null && !"".equals (file)) {
			setStatus (PlaylistStatus.SAVING);
			// Replacing mLoader here is why onDestroy must check for SAVING before it marks the
			// loader cancelled.
			mLoader = new PlaylistLoader (playlist);
			if (mLoader == null) {
				return;
			} 
			try {
				mLoader.write (this, file);
				setStatus (PlaylistStatus.SAVED);
				broadcastSaved (file);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (file, null);
	}


	/**
	 * Keeps the in-memory status and the persisted copy in step on the calling thread.
	 */
	private void setStatus (PlaylistStatus status) {
		mStatus = status;
		saveStatus (PREFS_STATUS, status);
	}



	/**
	 * Broadcast that a playlist has been successfully saved
	 */
	private void broadcastSaved (String file) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction (ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_FILENAME, file);

		// Broadcasts the Intent
		mBroadcaster.sendBroadcast(broadcastIntent);
	}



	/**
	 * Broadcast that an operation has failed, with the current status
	 * @param file if a loading or saving error, the filename
	 * @param playlistId the id of the playlist, if known
	 */
	private void broadcastError (
		String file, String playlistId) 
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction (ACTION_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// mStatus is read at send time, so callers must set the failure status before calling
		// this.
		broadcastIntent.putExtra (EXTRA_STATUS, mStatus.name());

		if (file != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent
		mBroadcaster.sendBroadcast(broadcastIntent);
	}



	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = 
			getSharedPreferences (
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString (key, status.name());
				// commit writes synchronously on the calling thread, which here is usually the
				// worker thread.
				prefsEditor.commit();
			}
		}
	}




	@Override public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so the worker thread always has a broadcaster.
		mBroadcaster = LocalBroadcastManager.getInstance (this);
	}




	@Override public void onDestroy() {
		// An in-progress save is left to finish writing. A pending or running load is marked
		// cancelled, and so is any pending or running expansion.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && 
				(mLoader.isPending() || 
				 mLoader.isRunning())) {
					mLoader.state = LoadState.CANCELLED;
			}
		}
		if (mExpander != null && 
			(mExpander.isPending() ||
			 mExpander.isRunning())) {
				mExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
	 * intent is still being handled on the worker. The CANCEL intent is still queued and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL .equals (action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = LoadState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	

	@Override protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD .equals (action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding is
				// true from the start.
				setStatus (PlaylistStatus.LOADING);
				final String file = 
					intent.getStringExtra (EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; createLoadIntent sends 0, which
				// disables the check.
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				if (file == null || "".equals (file)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (file, null);
					return;
				}
				Playlist playlist = loadPlaylist (file, maxAge);
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// discards even a playlist that was read successfully. An expander flag left over
				// from an earlier EXPAND also counts.
				if (mCancelled || 
					(mLoader != null && mLoader.isCancelled()) ||
					(mExpander != null && mExpander.isCancelled())) {
						setStatus (PlaylistStatus 
							.CANCELLED_LOADING);
						broadcastError (file, null);
						return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction (ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on success, so a stale, missing or
						// failed load leaves the previous one in place.
						Audioplayer_1584440163_bed4adb531_PlaylistManager.setCurrentPlaylist (playlist);
						broadcastIntent.putExtra (EXTRA_FILENAME, file);

						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcasts the Intent
						mBroadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra (EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra (EXTRA_FILENAME, file);

					// Broadcasts the Intent
					mBroadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND .equals (action)) {
				// Without a current playlist there is nothing to expand, and the error sent
				// further down carries no playlist id.
				setStatus (PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing resource id extra defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					int fileResId =
						intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titleResId = 
						intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descResId = 
						intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int trackTypeResId = 
						intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 
							0);
					String filename = 
						intent.getStringExtra (EXTRA_FILENAME);
					// Saving needs both the flag and a file name that is not the empty string. A
					// null name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals (filename) && 
					intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, 
						false);

					if (mCancelled) {
						setStatus (PlaylistStatus 
							.CANCELLED_EXPANDING);
						broadcastError (null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and name. It also
							// copies the title, category, description and artwork before the
							// tracks are added.
							mExpander = 
								new PlaylistExpander (
									currentPlaylist.id, 
										currentPlaylist.name);
							if (mExpander != null) {
								String[] playlistFiles =
									resources.getStringArray (
										fileResId);
								String[] titles = 
									resources.getStringArray (
										titleResId);
								String[] descriptions = 
									resources.getStringArray (
										descResId);
								String[] trackType = 
									resources.getStringArray (
										trackTypeResId);
								mExpander.title =
									currentPlaylist.title;
								mExpander.category =
									currentPlaylist.category;
								mExpander.description =
									currentPlaylist.description;
								mExpander.artwork =
									currentPlaylist.artwork;
								playlist = mExpander.addTracks (playlistFiles, 
									titles, 
										descriptions, 
											trackType)
											.build();
							}
						}
					} 
					// A cancel sent through onStartCommand during addTracks or build shows up here
					// as the expander's cancelled flag.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus (PlaylistStatus 
							.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService is told before the expanded playlist becomes current and
						// before the broadcast goes out.
						AudioService.onPlaylistExpanded (playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction (
								ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							Audioplayer_1584440163_bed4adb531_PlaylistManager.setCurrentPlaylist (
								playlist);
							broadcastIntent.putExtra (
								EXTRA_PLAYLIST_ID, 
									playlist.id);

							// Broadcasts the Intent
							mBroadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners hear EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist (playlist, filename);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE .equals (action)) {
				// savePlaylist sets SAVING again and then reports SAVED or ERROR_SAVING for the
				// current playlist.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (
					Audioplayer_1584440163_bed4adb531_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra (EXTRA_FILENAME));
			} else if (ACTION_CANCEL .equals (action)) {
				// Handled in onStartCommand
			}
		}
	}
}
