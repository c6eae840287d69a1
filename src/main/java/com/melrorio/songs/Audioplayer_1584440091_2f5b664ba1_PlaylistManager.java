/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time. Each step's status is written to SharedPreferences so the static helpers can read it
 * from any context, and the outcome is announced by local broadcast. The last loaded or expanded
 * playlist lives in a static field: EXPAND builds on it and SAVE writes it, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand by flagging
 * the live loader and expander, and the worker checks those flags after each step returns.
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

public class Audioplayer_1584440091_2f5b664ba1_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it for the
     * STATUS extra. It is volatile because onDestroy reads it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths read it after their
     * blocking work.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584440091_2f5b664ba1_PlaylistManager() {
        super("Audioplayer_1584440091_2f5b664ba1_PlaylistManager");
        // The status is only held in memory here; nothing is persisted until the first setStatus
        // call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (maxAge <= 0 is accepted), so
     * the file is read however old it is. Intents that omit this extra get the one-day default
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.LOAD", null, context, Audioplayer_1584440091_2f5b664ba1_PlaylistManager.class);
        intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if(this.playlistLoader == null) {
            return null;
        }
        try {
            final long timestamp = System.currentTimeMillis();
            // open must run before savedMillis is read, because the age below is computed from it.
            this.playlistLoader.open(this, filename);
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                // Example: with maxAge 86400000 and a file saved 3600000 ms ago, age is 3600000,
                // which is in range, so the file is read. A saved time later than now gives a
                // negative age and counts as stale unless maxAge is 0 or less.
                final long age = timestamp - this.playlistLoader.savedMillis;
                if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.playlistLoader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
            else if(this.playlistLoader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the worker's progress even from another
     * component. A missing key gives UNKNOWN. Stored strings come from status.name() in putStatus,
     * so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This is the common prefix of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix() {
        return "com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null list, or a null or empty filename, fails at once with ERROR_SAVING. When the filename
     * is null, the error broadcast carries no FILENAME extra.
     */
    private void savePlaylist(final Playlist trackList, final String filename) {
        if(trackList == null || (filename == null || "".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so isSavingOrExpanding reports true during it, and
        // onDestroy leaves the loader alone while this status holds.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(trackList);
        if(this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is assigned and persisted in one step, so broadcastError and the NOT_LOADED
        // broadcast read the same value that getStatus sees.
        this.putStatus("STATUS", this.status = status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        // This must use the same preference file name as getStatus, or readers would always get
        // UNKNOWN.
        final SharedPreferences prefs = this.getSharedPreferences("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when they are non-null, so receivers must allow for
     * either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrorio.songs.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND intent is in progress, based on the persisted status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, which is why it must be created here before any
        // intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING, so an in-progress write is allowed to finish. A
        // pending or running load is marked CANCELLED so the worker reports CANCELLED_LOADING.
        if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent
                // overrides it with 0.
                final long maxAge = intent.getLongExtra("com.melrorio.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    final Playlist trackList = this.loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the result, even when a playlist
                    // was already read and AudioService was notified.
                    if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if(trackList != null) {
                        if(trackList != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new list. The status
                            // stays FRESH.
                            Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist = trackList;
                            newIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
                            newIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", trackList.id);
                            this.broadcastManager.sendBroadcast(newIntent);
                        }
                        return;
                    }
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    newIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.STATUS", this.status.name());
                    newIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(newIntent);
                    return;
                }
                else {
                    // A null or empty filename skips loading, and the error broadcast omits
                    // FILENAME when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist trackList = null;
                // A local copy is taken so that a setCurrentPlaylist call during expansion cannot
                // change the source partway through.
                final Playlist currentPlaylist = Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist;
                if(currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four resource ids default to 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException. Callers must supply
                    // every id.
                    final int filesResId = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.melrorio.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME");
                    // Saving requires SAVE_AFTER_EXPANDING to be true and a non-empty filename. A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra("com.melrorio.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander takes the id and name, then copies title, artwork,
                            // description and category from the current playlist. addTracks
                            // receives four arrays read from resources, and build returns the new
                            // playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(this.playlistExpander != null) {
                                final String[] allTracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.title = currentPlaylist.title;
                                this.playlistExpander.artwork = currentPlaylist.artwork;
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.category = currentPlaylist.category;
                                trackList = this.playlistExpander.addTracks(allTracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancel delivered while addTracks or build was running.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if(trackList != null) {
                        // The order is: EXPANDED is persisted, AudioService is told, the static
                        // playlist is replaced, and then the broadcast goes out. An optional save
                        // follows, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(trackList);
                        if(trackList != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist = trackList;
                            newIntent.putExtra("com.melrorio.songs.PlaylistManager.extra.PLAYLIST_ID", trackList.id);
                            this.broadcastManager.sendBroadcast(newIntent);
                        }
                        if(saveFile) {
                            this.savePlaylist(trackList, filename);
                        }
                        return;
                    }
                    // Reached when the resources or the expander are unavailable, or when build
                    // returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Writes the static current playlist. savePlaylist sets SAVING again and checks
                // for a null list or filename.
                this.savePlaylist(Audioplayer_1584440091_2f5b664ba1_PlaylistManager.currentPlaylist, intent.getStringExtra("com.melrorio.songs.PlaylistManager.extra.FILENAME"));
            }
            else if("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here, before the intent is queued behind running work
        if(intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be blocked in a load or expand, so
            // it only flips flags that the worker checks when it returns.
            if("com.melrorio.songs.Audioplayer_1584440091_2f5b664ba1.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf ends the service, so onDestroy also runs its own cancel checks. The
                // CANCEL intent still reaches super and is queued, but onHandleIntent does nothing
                // with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
