/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every state
 * change goes through setStatus, which updates the volatile field and also commits the enum name
 * to private SharedPreferences. That lets the static is* helpers read progress from any component
 * without the service instance. The working playlist sits in a static field shared by all three
 * requests: a load fills it, an expand replaces it with the expanded copy, and a save writes
 * whatever it holds. Cancellation arrives through onStartCommand on the main thread and sets flags
 * that the worker checks after each step.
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

public class Audioplayer_1584440404_3fb3544120_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names, each of which appends a suffix such as
     * action.LOAD. The EXTRA_* keys below use a different prefix, so getActionPrefix does not
     * cover them.
     */
    private static final String ACTION_BASE = "com.melrorio.songs.Audioplayer_1584440404_3fb3544120.PlaylistManager.";
    /**
     * SharedPreferences file that holds the single STATUS key, written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.melrorio.songs.Audioplayer_1584440404_3fb3544120.PlaylistManager";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running on the worker thread.
     */
    public static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTION_BASE + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.melrorio.songs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrorio.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrorio.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.melrorio.songs.PlaylistManager.extra.STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread. Each request reassigns them, and nothing in
     * this class sets them back to null.
     */
    private volatile Playlist.PlaylistLoader _task = null;
    private volatile Playlist.PlaylistExpander _expander = null;
    /**
     * Set only by a cancel intent, and nothing here resets it, so later load or expand requests
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND and SAVE act on whatever it holds when their intent is handled.
     */
    private static Playlist _playlist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read its
     * name, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1584440404_3fb3544120_PlaylistManager() {
        super("Audioplayer_1584440404_3fb3544120_PlaylistManager");
    }

    /**
     * Create an Intent to load the playlist
     * @param context the Context to use
     * @param filename the filename to use
     * @return the Intent to use
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1584440404_3fb3544120_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the 24-hour default read in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file with a new loader, then reads it, marks it STALE, or records a failure
     * status. It returns the playlist only on the read path and null otherwise. The local status
     * shadows the field and collects the failure outcome, which is persisted once at the end.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus status = null;

        _task = new Playlist.PlaylistLoader();
        if(_task != null) {
            try {
                // Taken before open, so the time spent opening does not add to the computed age.
                long now = System.currentTimeMillis();
                _task.open(this, filename);
                if(!_task.isCancelled() && !_task.hasFailed()) {
                    long age = now - _task.savedMillis;
                    // A negative age means savedMillis is ahead of the clock, and that also counts as
                    // stale. Example: max 86,400,000 ms (24 h) and saved 25 h earlier gives age
                    // 90,000,000, so STALE.
                    if(maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        status = PlaylistStatus.STALE;
                    }
                    else {
                        // FRESH is set here and the local status stays null. If the task was
                        // cancelled, no branch sets a status, so the persisted value stays
                        // whatever the caller set.
                        result = _task.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the result in
                        // _playlist. This happens even when onHandleIntent later reports the load
                        // as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if(_task.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if(status != null) {
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * Read the current status from SharedPreferences
     *
     * @param context the Context to use
     * @return the current value of status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a saved STATUS key the result stays UNKNOWN. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Get the action prefix used by this service
     * @return the action prefix
     */
    static public String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Set the current playlist
     *
     * @param playlist the playlist to use
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later EXPAND or SAVE intent will use. The
        // service itself also overwrites it after a successful load or expand.
        _playlist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it, and on success sets SAVED and
     * broadcasts. A rejected argument or an IOException ends in ERROR_SAVING plus an error
     * broadcast. Example: a null or empty filename skips the write and goes straight to the error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in _task so onDestroy can see it, but onDestroy does not cancel it while
            // status is SAVING, so the write is not cut short.
            _task = new Playlist.PlaylistLoader(playlist);
            if(_task == null) {
                return;
            }
            try {
                _task.write(this, filename);
                // SAVED is committed before the broadcast, so receivers that call readStatus
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                success = true;
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                // it falls through
            }
        }

        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted on every change so that readStatus and the static is* helpers reflect it from
        // outside this instance.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is in place before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return _playlist;
    }

    /**
     * Whether we are expanding a playlist
     *
     * @return true if we are expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether we are loading or expanding a playlist
     *
     * @return true if we are loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether we are saving or expanding a playlist
     *
     * @return true if we are saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate,
        // so it is always set when needed.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so that an in-progress write can finish. Setting its
        // state to CANCELLED is how a load is stopped, the same as in onStartCommand.
        if(status != PlaylistStatus.SAVING && _task != null && (_task.isPending() || _task.isRunning())) {
            _task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(_expander != null && (_expander.isPending() || _expander.isRunning())) {
            _expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra use a 24-hour limit, 24 * 60 * 60 * 1000 = 86,400,000
                // ms. createLoadIntent passes 0 instead, which skips the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation signals wins over a loaded result. A load that
                    // finished just as a cancel arrived is still reported as CANCELLED_LOADING.
                    if(cancelled || (_task != null && _task.isCancelled()) || (_expander != null && _expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(result != null) {
                        if(result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            _playlist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // _playlist is replaced meanwhile.
                Playlist original = _playlist;
                Playlist expanded = null;
                String playlistId = null;

                if(original != null) {
                    playlistId = original.id;
                    // Missing resource extras default to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. With the save flag set, savePlaylist then
                    // rejects it and sets ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, and this path returns without
                    // reaching the outcome checks below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if(original != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Built from the original id and name and then given the original
                            // title, description, category and artwork, so those fields carry over
                            // to the expanded copy.
                            _expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if(_expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                _expander.title = original.title;
                                _expander.description = original.description;
                                _expander.category = original.category;
                                _expander.artwork = original.artwork;

                                expanded = _expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during addTracks or build wins over any built result.
                    if(_expander != null && _expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and it is called before
                        // _playlist is replaced by it.
                        AudioService.onPlaylistExpanded(expanded);

                        if(expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            _playlist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if(saveAfterExpanding) {
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // and its status replaces EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist, so it is persisted even when
                // the arguments are rejected, just before ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = _playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // This runs on the main thread as soon as the cancel is delivered, without waiting
                // in the queue, so it can flag work that onHandleIntent is already doing.
                cancelled = true;
                if(_task != null) {
                    _task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(_expander != null) {
                    _expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
