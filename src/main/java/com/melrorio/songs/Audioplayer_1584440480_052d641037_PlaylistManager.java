/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. The intent's action picks a branch in onHandleIntent. Load reads a
 * stored playlist through Playlist.PlaylistLoader and keeps it only if it is young enough. Expand
 * builds a new playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander. Save writes the current playlist to a file. The static
 * currentPlaylist is shared by these branches and by callers: load and expand replace it, while
 * expand and save read it. Each status change goes to a volatile field and to shared preferences,
 * where the static status helpers read it. Cancel is handled in onStartCommand, which flags the
 * loader and expander and stops the service.
 */
package com.melrorio.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584440480_052d641037_PlaylistManager extends IntentService {
    private static final String SERVICE_NAME = "Audioplayer_1584440480_052d641037_PlaylistManager";

    /**
     * The ACTION_EXPAND resource-id extras are read with getIntExtra and a default of 0, and each
     * value is passed as is to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrorio.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrorio.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.melrorio.songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrorio.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Only the load branch reads this extra. createLoadIntent sets it to 0, which accepts a stored
     * playlist of any age; an intent without it gets DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status name in the PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.melrorio.songs.PlaylistManager.extra.STATUS";

    private static final String ACTION_PREFIX = "com.melrorio.songs.Audioplayer_1584440480_052d641037.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. This fits in int arithmetic before it widens
     * to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Status is persisted in this preference file under the single key STATUS_KEY.
     */
    private static final String SHARED_PREF_NAME = "com.melrorio.songs.Audioplayer_1584440480_052d641037.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. cancelRequested is set only by a cancel
     * intent and is not cleared afterwards in this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Each load and each save replaces loader, so onDestroy and cancel act only on the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it, and it starts as
     * UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Because it is static, it stays set after this service instance is destroyed, for as long as
     * the class stays loaded.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1584440480_052d641037_PlaylistManager() {
        super(SERVICE_NAME);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its savedMillis is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584440480_052d641037_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * query progress without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    /**
     * Returns UNKNOWN when the preference file or key is missing. Otherwise it parses the stored
     * name with valueOf, which throws IllegalArgumentException for a string that names no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences == null) || !sharedPreferences.contains(STATUS_KEY)) {
            return status;
        }

        return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, status.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it is delivered only to receivers
        // registered in the same process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING. Otherwise a pending or
        // running loader gets CANCELLED written to its state directly.
        if (status != PlaylistStatus.SAVING
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when open succeeds, is not cancelled, and the age check passes.
     * Otherwise it returns null and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. A cancelled open leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // The loader is stored in the field before open runs, so a cancel on the main thread can
        // reach it while it works.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;

                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // If savedMillis is later than now, elapsed is negative and the playlist counts as
                    // stale unless the max age is non-positive. For example, with the 86,400,000
                    // ms default, a playlist saved 7,200,000 ms ago is fresh.
                    long elapsed = now - loader.savedMillis;

                    // A non-positive max age accepts a stored playlist of any age
                    if ((maxAgeMilliSecs <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMilliSecs))) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * that carries only the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING is set before the write, so onDestroy does not mark this writer's loader
        // cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The loader wrapping the playlist replaces the field, so cancel and onDestroy reach the
        // writer instead of an earlier reader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order. Cancel intents also
     * arrive here after onStartCommand and do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so the status helpers report a
                // load in progress from this point.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies. A createLoadIntent intent
                // carries 0, which skips the age check.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked first, whatever loadPlaylist returned. A cancelled
                // expander also counts, so a load that ran after an expand cancel reports
                // CANCELLED_LOADING.
                if (cancelRequested
                        || ((loader != null) && loader.isCancelled())
                        || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status that loadPlaylist's setStatus calls left: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a later change to the static field does not affect
                // this expand.
                Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String sourceId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves only when the extra is true and the filename is not empty. A null filename
                // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, source.id);

                    return;
                }
                else if ((source != null)) {
                    Resources r = getResources();

                    if (r != null) {
                        // The expander is stored in the field before building, so cancel can reach
                        // it. It is given the source's id and name, and then its category,
                        // artwork, description and title. The four resource arrays supply the
                        // tracks.
                        playlistBuilder = new Playlist.PlaylistExpander(source.id, source.name);

                        if (playlistBuilder != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            playlistBuilder.category = source.category;
                            playlistBuilder.artwork = source.artwork;
                            playlistBuilder.description = source.description;
                            playlistBuilder.title = source.title;

                            playlist =
                                    playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null check, so a cancelled build reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourceId);
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, sourceId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is given the expanded playlist, before currentPlaylist is
                    // swapped for it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving after the broadcast moves the status from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist overwrites this with ERROR_SAVING when currentPlaylist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the field, which the broadcasts read, in step with the preference, which the static
     * helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the stored status is already updated when setStatus
            // returns.
            editor.commit();
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field when it sends, so callers call setStatus first. The filename and
     * playlist id are added only when they are non-null.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
