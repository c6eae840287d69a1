/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Loading opens a saved file
 * through a Playlist.PlaylistLoader, checks its age and stores the result in the static
 * sharedPlaylist. Expanding builds a new playlist from that shared one plus four string-array
 * resources, then may save it. Saving writes sharedPlaylist to a file. Each step persists a
 * PlaylistStatus to private SharedPreferences, so other components can read progress through
 * readStatus. Cancel intents are caught in onStartCommand on the main thread and flag the volatile
 * objects the worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584440323_69eb71a88a_PlaylistManager extends IntentService {
	static final String EXTRA_PLAYLIST_ID = "com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILENAME = "com.melrorio.songs.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent always puts 0 here, which loadPlaylist treats as no age limit. When the
	 * extra is absent, onHandleIntent falls back to one day (86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Action and broadcast names use the longer prefix, while extra keys use the shorter one, so
	 * receivers must match these exact strings.
	 */
	private static final String ACTION_LOAD = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a" +".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	protected static final String EXTRA_STATUS = "com.melrorio.songs.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrorio.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrorio.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.melrorio.songs.Audioplayer_1584440323_69eb71a88a.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	/**
	 * Set in onCreate, so every broadcast stays inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker. Each load or save replaces playlistLoader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing in this class sets it back to false. After one cancel, later load and expand intents
	 * handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the persisted status and supplies the EXTRA_STATUS value of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives service instances. Save and expand both work from it.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Creates an intent that asks this service to load the playlist saved
	 * under the given file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584440323_69eb71a88a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1584440323_69eb71a88a_PlaylistManager() {
		super("Audioplayer_1584440323_69eb71a88a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, a pending or running loader is left alone so a write is not marked
		// cancelled. Otherwise its state is set to CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name ends as ERROR_LOADING, with only the status in the error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after the load finishes, so a playlist read before the cancel
					// arrived is thrown away and CANCELLED_LOADING overwrites FRESH. loadPlaylist
					// has already passed it to AudioService, but sharedPlaylist is not set.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						onPlaylistLoaded(loadedPlaylist, filename);
					}
					else {
						// A null result goes out with the status that explains it, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; savePlaylist rejects a null playlist or
				// name.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlist = sharedPlaylist;
				String playlistId = null;
				// Without a shared playlist there is nothing to expand, and the error carries
				// neither a filename nor an id.
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// A null filename also passes this test, so saveAfterExpanding can be true.
				// savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// A cancel arriving from the main thread during expansion discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// A following save overwrites EXPANDED with SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded copy before onPlaylistExpanded makes it the
					// shared one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					onPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled file, with status telling which,
	 * except for cancellation: that leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a file saved 90000000 ms ago, age exceeds
					// maxAge, so the result is STALE and null.
					long age = now - playlistLoader.savedMillis;
					// a playlist dated in the future counts as stale as well
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.read(this);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Set whenever the age test passes, even if read returned null. AudioService
					// receives the same value.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty name is rejected before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer replaces playlistLoader. onDestroy sees SAVING and leaves it running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(Audioplayer_1584440323_69eb71a88a_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy follows and cancels anything still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tracks come from four array resources; description, title, category and artwork
	 * are copied from the source playlist.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		// Returns null when no Resources are available.
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		Playlist expanded = null;
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander != null) {
			String[] filenamesArr = resources.getStringArray(filesResId);
			String[] titleArr = resources.getStringArray(titlesResId);
			String[] descArr = resources.getStringArray(descriptionsResId);
			String[] trackTypesArr = resources.getStringArray(trackTypesResId);
			// Tracks come from the resources, but this metadata is copied from the source
			// playlist.
			expander.description = playlist.description;
			expander.title = playlist.title;
			expander.category = playlist.category;
			expander.artwork = playlist.artwork;
			expanded = expander.addTracks(filenamesArr, titleArr, descArr, trackTypesArr).build();
		}
		return expanded;
	}

	private void onPlaylistLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver calling getSharedPlaylist sees the new playlist.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the source playlist before receivers hear of the expansion.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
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
	 * Null until a load or expansion succeeds or setSharedPlaylist is called.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	public static String getPreferencesName() {
		// Adds a trailing dot, so the result differs from the name writeStatus opens.
		return PLAYLIST_MANAGER_PREFERENCES_NAME + ".";
	}

	/**
	 * Every status change goes to both the field and preferences, keeping the two in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes before returning, so a reader in another component sees the new
				// status right after.
				e.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * These checks use the last persisted status, not the live field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the playlist that later save and expand intents will use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
