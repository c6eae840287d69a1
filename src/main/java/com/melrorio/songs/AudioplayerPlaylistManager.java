/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers can read the latest status from other components without a service instance.
 * Outcomes go out as local broadcasts carrying the status name, filename and playlist id extras.
 * Loaded or expanded playlists replace a static field, so the current playlist outlives each
 * service instance but only lasts as long as the process.
 */
package com.melrorio.songs;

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
 * A background service to load, expand and save playlists without blocking the UI.
 * <p/>
 * This class has methods to store the transient status of the manager in preferences, as well as the currently active
 * playlist in the application process's memory.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Name of the preferences file holding the status; getStatus and putStatusPref must use the
	 * same name to see each other's writes.
	 */
	private static final String PREFS_NAME =
			"com.melrorio.songs.Audioplayer_1584439993_2cedad0a5f.PlaylistManager";
	private static final String ACTION_PREFIX =
			"com.melrorio.songs.Audioplayer_1584439993_2cedad0a5f.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.melrorio.songs.PlaylistManager.";
	/**
	 * The extra "broadcast." segment keeps outgoing broadcast actions distinct from the service's
	 * own request actions.
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Load a playlist file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expand the current playlist from resource arrays, and possibly save it.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Save the current playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel the current action and stop the service.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions.
	/**
	 * A playlist was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * A playlist was not loaded and the service was not stopped due to cancellation.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * A playlist was expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Sent by broadcastPlaylistSaved once the file was written, with the filename as its only
	 * extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * An action failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// Extras.
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can turn it
	 * back into the enum with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * This and the next three extras hold string-array resource ids read by the expand action;
	 * each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" +
			".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" +
			".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" +
			".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" +
			".TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand also needs a filename that is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // One day.

	// Shared preferences keys.
	static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist survives the service being destroyed; read and replaced through
	 * getCurrentPlaylist, setCurrentPlaylist and the load and expand actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelRequested;

    public AudioplayerPlaylistManager() {
	    // The name given to super is the worker thread's name; the UNKNOWN status set next lives
	    // only in memory until the first setStatus.
	    super("Audioplayer_1584439993_2cedad0a5f_PlaylistManager");
	    status = PlaylistStatus.UNKNOWN;
    }

	// Intent utilities.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off in loadPlaylist, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Intent actions.
	/**
	 * Load a playlist file, unless it is older than the given maximum age.
	 *
	 * @return The loaded playlist, or {@code null} if it is missing, stale, unreadable or the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The clock is read before open, and the age is now minus the saved time: with the default
		// one-day limit, a file saved two hours earlier has age 7,200,000 ms and is read, while a
		// saved time in the future gives a negative age and counts as stale unless the limit is 0
		// or less. When the loader was cancelled without failing, the status stays LOADING and
		// null is returned, leaving the caller to detect the cancellation.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.savedMillis;
					if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Static shared preferences utilities.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when the key was never written; a stored name with no matching
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException, so renaming
		// constants breaks already stored values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Static accessors.
	/**
	 * @return The playlist that's currently being managed. {@code null} if none has been loaded since the application
	 * launched.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the prefix of all actions handled by this service.
	 *
	 * @return The prefix of all actions handled by this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus from any service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well because an expand request can end by calling savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Life-cycle and general overrides.

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate always runs before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onStartCommand runs on the main thread before the intent joins the worker queue, so a cancel
	 * takes effect at once instead of waiting behind the running request; the cancel intent is
	 * still passed to super and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop the service, and make sure the current action stops as well.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels a pending or running
				// loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename is rejected before any file access; with null, the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Missing, stale or unreadable file.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status is NOT_FOUND, STALE or ERROR_LOADING here.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Successful load.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The field is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding;
				int filenamesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

				Playlist playlist = null;
				// A local snapshot keeps the whole expansion on one playlist even if
				// setCurrentPlaylist replaces the field meanwhile.
				Playlist currentPlaylist = this.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Resources resources = null;

					// An absent extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the flag set, savePlaylist is then
					// called with null and ends in ERROR_SAVING with an error broadcast.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The expander copies the id, name, title, description, category
								// and artwork, so the expanded playlist keeps the current
								// playlist's metadata.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.name);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filenamesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(
											descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = currentPlaylist.title;
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									expander.artwork = currentPlaylist.artwork;
									// The four arrays are passed side by side to addTracks, then
									// build produces the expanded playlist.
									playlist = expander
											.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Update the current playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// This receives the expanded playlist before the field is replaced with
						// it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As in the load branch, the field is replaced before the broadcast
							// goes out.
							this.currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the playlist file.
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist file.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * The loader is left alone while SAVING because savePlaylist reuses the loader field for
	 * writing, so a write in progress is not cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Playlist status change methods.
	private void setStatus(PlaylistStatus status) {
		// Update the member variable, then update the shared preferences.
		this.status = status;
		// commit writes synchronously, so the new status is stored before the caller broadcasts or
		// checks it.
		putStatusPref(PREFS_KEY_STATUS, status);
	}

	// Preference utilities.
	private void putStatusPref(String key, PlaylistStatus value) {
		// Only the enum name is stored, and getStatus parses it back with valueOf.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	// Playlist saving methods.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from write all leave
		// success false and end in ERROR_SAVING plus an error broadcast.
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Reusing the loader field for writing is what onDestroy's SAVING check relies on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Broadcast utilities.
	private void broadcastError(String filename, String playlistId) {
		// The status extra reads the field, so callers set the status first; every caller in this
		// class calls setStatus just before it.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Unlike the error broadcast, no status extra is added; the action itself marks success.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
