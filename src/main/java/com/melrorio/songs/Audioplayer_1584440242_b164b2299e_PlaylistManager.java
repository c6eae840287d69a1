/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by action intents, and reports each outcome through local broadcasts. Every step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static status helpers
 * can query progress from any ContextWrapper without a service instance. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so those two actions depend on an
 * earlier LOAD, EXPAND or setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main
 * thread and sets flags that the worker checks after each job.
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

public class Audioplayer_1584440242_b164b2299e_PlaylistManager extends IntentService {

/**
 * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
 * read it to report which failure happened.
 */
private volatile PlaylistStatus status;
/**
 * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
 * cancelled while the worker thread is using them.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

private LocalBroadcastManager broadcastManager;

/**
 * Set only by a CANCEL intent; the worker checks it after loading and before and after expanding.
 */
private volatile boolean cancelled;

/**
 * Shared by all instances and callers; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 */
private static Playlist currentPlaylist;

public static String getActionPrefix() {
	return "com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.";
}

/**
 * A max age of 0 turns off the staleness check in loadPlaylist, so a file requested through this
 * intent is read however old it is; an intent without that extra gets the one-day default instead.
 */
static Intent createLoadIntent(final Context context, final String targetFilename) {
	Intent intent = new Intent("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.LOAD", null, context, Audioplayer_1584440242_b164b2299e_PlaylistManager.class);
	intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", targetFilename);
	intent.putExtra("com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
}

/**
 * Reads the status persisted by setStatus, so it works from any component without a running
 * service; with no stored value it returns UNKNOWN.
 */
static PlaylistStatus getStatus(final ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager", Context.MODE_PRIVATE);
	if(prefs != null && prefs.contains("STATUS")) {
	    result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return result;
}

static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

static Playlist getCurrentPlaylist() {
    return Audioplayer_1584440242_b164b2299e_PlaylistManager.currentPlaylist;
}

static void setCurrentPlaylist(final Playlist playlist) {
    Audioplayer_1584440242_b164b2299e_PlaylistManager.currentPlaylist = playlist;
}

public Audioplayer_1584440242_b164b2299e_PlaylistManager() {
	super("Audioplayer_1584440242_b164b2299e_PlaylistManager");
	status = PlaylistStatus.UNKNOWN;
}

/**
 * Returns null when the file is stale, missing, unreadable, cancelled or in error. On cancel the
 * status stays LOADING.
 */
private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
	Playlist result = null;
	loader = new Playlist.PlaylistLoader();
	if(loader != null) {
		try {
			long startTime = System.currentTimeMillis();
			loader.open(this, filename);
			if(!(loader.isCancelled() || loader.hasFailed())) {
				// Example: a start at 10,000 ms and a save stamp of 4,000 ms give an age of 6,000;
				// with a max age of 5,000 the file is STALE and not read. A negative age, from a
				// save stamp later than the start, is also STALE, while a max age of 0 or less
				// skips the check.
				long age = startTime - loader.savedMillis;
				if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			} else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException ignore) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return result;
}

private void savePlaylist(final Playlist playlist, final String filename) {
	boolean success = false;
	// A null playlist, or a null or empty filename, skips the write and falls through to
	// ERROR_SAVING with an error broadcast.
	if(playlist != null && filename != null && !"".equals(filename)) {
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for writing; onDestroy leaves it alone while the status is
		// SAVING, so a write is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.write(this, filename);
				success = true;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	if(success) {
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	} else {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Callers set the status before broadcasting, because broadcastError reads the field.
 */
private void setStatus(final PlaylistStatus status) {
	this.status = status;
	putStatus("STATUS", status);
}

private void putStatus(final String name, final PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager", Context.MODE_PRIVATE);
	if(prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
			editor.putString(name, status.name());
			// commit writes synchronously, so a getStatus call made right after sees the new
			// value.
			editor.commit();
		}
	}
}

private void broadcastPlaylistSaved(final String filename) {
	Intent intent = new Intent();
	intent.setAction("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.broadcast.PLAYLIST_SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
	broadcastManager.sendBroadcast(intent);
}

private void broadcastError(final String filename, final String playlistId) {
	Intent intent = new Intent();
	intent.setAction("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Receivers tell the kind of failure apart by this status, for example ERROR_SAVING versus
	// CANCELLED_LOADING.
	intent.putExtra("com.melrorio.songs.PlaylistManager.extra.STATUS", status.name());
	if(filename != null) intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
	if(playlistId != null) intent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	broadcastManager.sendBroadcast(intent);
}

@Override
public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	if(status != PlaylistStatus.SAVING && loader != null) {
		if(loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	}
	if(expander != null) {
		if(expander.isPending() || expander.isRunning()) expander.cancel();
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(final Intent intent) {
	if(intent != null) {
		final String action = intent.getAction();
		if("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String targetFilename = intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(targetFilename == null || "".equals(targetFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(targetFilename, null);
			} else {
				final Playlist result = loadPlaylist(targetFilename, maxAgeMillisecs);
				// Cancellation takes priority over any result: a playlist that was read is not
				// made current, and CANCELLED_LOADING is broadcast instead.
				if(cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(targetFilename, null);
				} else if(result != null) {
					if(result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see it.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", targetFilename);
						broadcastIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", targetFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and an
			// error broadcast carrying no id.
			Playlist original = Audioplayer_1584440242_b164b2299e_PlaylistManager.getCurrentPlaylist();
			String playlistId;
			if(original != null) {
				playlistId = original.id;
				// Each extra names a string-array resource; the four arrays are passed together to
				// addTracks on an expander that keeps the original id and name.
				int fileArrayID = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleArrayID = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descArrayID = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typeArrayID = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and ends with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.melrorio.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final Playlist result;
				// A cancel that arrived before expansion skips the work; the check further down
				// then sends nothing more, because cancelled is set and no expander was created.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					result = null;
				} else if(original != null) {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if(expander != null) {
							String[] files       = resources.getStringArray(fileArrayID),
								titles       = resources.getStringArray(titleArrayID),
								descriptions = resources.getStringArray(descArrayID),
								types        = resources.getStringArray(typeArrayID);
							// Copying these gives the expanded playlist the original's title,
							// description, category and artwork.
							expander.title = original.title;
							expander.description = original.description;
							expander.category = original.category;
							expander.artwork = original.artwork;
							result = expander.addTracks(files, titles, descriptions, types).build();
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else {
					result = null;
				}
				// An expander cancelled from the main thread while it was building is reported as
				// CANCELLED_EXPANDING, even if build returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded result before it becomes current.
					AudioService.onPlaylistExpanded(result);
					if(result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						broadcastIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after PLAYLIST_EXPANDED is broadcast, and it replaces the
					// EXPANDED status with SAVED or ERROR_SAVING.
					if(saveAfterExpanding) savePlaylist(result, filename);
				} else if(!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.SAVE".equals(action)) {
			// A missing or empty filename, or no current playlist, ends as ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist original = Audioplayer_1584440242_b164b2299e_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME");
			savePlaylist(original, filename);
		} else if("com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand()
		}
	}
}

@Override
public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// onHandleIntent handles queued intents one at a time on a worker thread, so catching CANCEL
	// here on the main thread reaches the job already running instead of waiting behind it.
	if(intent != null && "com.melrorio.songs.Audioplayer_1584440242_b164b2299e.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		cancelled = true;
		if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null) expander.cancel();
		stopSelf();
	}
	// The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing for
	// that action.
	return super.onStartCommand(intent, flags, startId);
}

}
