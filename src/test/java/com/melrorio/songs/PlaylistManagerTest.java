/*
 * Tests AudioplayerPlaylistManager's load, expand, save and cancel actions through the status it
 * keeps in its preferences and the broadcasts it sends. newProcess resets the current playlist and
 * the Host, then collects the manager's broadcasts in order. run clears them, delivers its intents
 * back to back, waits until the latest broadcast has the action asked for and returns the name of
 * the stored status. expand builds an EXPAND intent naming the resource arrays of files, titles,
 * descriptions and track types, with saving after expanding turned on. The last test repeats a run
 * for several named copies of the manager class, found by reflection.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private Host host;
	/**
	 * Broadcasts in the order received; run clears them first.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void newProcess() {
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		broadcasts.clear();
		listen(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED, AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED, AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED,
				AudioplayerPlaylistManager.BROADCAST_ERROR);
	}

	/** Adds each broadcast of one of the actions to broadcasts. */
	private void listen(String... actions) {
		host.listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, actions);
	}

	private static Intent action(String name, String filename) {
		// The action is the manager's prefix, then action., then the name; a null filename is put
		// as the extra all the same.
		return new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action." + name, null, RuntimeEnvironment.getApplication(),
				AudioplayerPlaylistManager.class).putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
	}

	static Intent expand(String filename) {
		return action("EXPAND", filename)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/** Starts the intents, and returns the status that the broadcast reports. */
	private String run(String broadcast, Intent... intents) throws Exception {
		broadcasts.clear();
		host.start(intents);
		// Earlier broadcasts of the same run may come first, so only the latest is compared.
		host.runUntil(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().equals(broadcast));
		return AudioplayerPlaylistManager.getStatus(host.app).name();
	}

	private static Playlist base() {
		// Every field set and no tracks, so expanding adds all the tracks and each field can be
		// checked after saving and loading.
		return new Playlist("base", "Base", "Title", "Description", "Category", "artwork://base", new ArrayList<AudioItem>());
	}

	private static List<String> describe(Playlist playlist) {
		// One line joining the playlist's fields with |, then one line a track, so two playlists
		// compare as lists.
		List<String> lines = new ArrayList<String>();
		lines.add(playlist.id + "|" + playlist.name + "|" + playlist.title + "|" + playlist.description + "|" +
				playlist.category + "|" + playlist.artwork);
		for (AudioItem track : playlist.tracks) {
			lines.add(track.title + "|" + track.description + "|" + track.location + "|" + track.type);
		}
		return lines;
	}

	@Test
	public void expandsTheCurrentPlaylistSavesItAndLoadsItBack() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		// The expand's EXPANDED comes first and the save's SAVED ends the run.
		assertEquals("SAVED", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, expand("songs")));
		assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
		List<String> expanded = describe(AudioplayerPlaylistManager.getCurrentPlaylist());
		// Expanding keeps the fields of the current playlist.
		assertEquals("base|Base|Title|Description|Category|artwork://base", expanded.get(0));
		assertEquals("River|A song that flows|https://example.com/songs/river.mp3|track", expanded.get(2));
		// The playlist's line and four tracks.
		assertEquals(5, expanded.size());

		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// A playlist just saved loads as FRESH, and LOADED carries its id.
		assertEquals("FRESH", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED,
				AudioplayerPlaylistManager.createLoadIntent(host.app, "songs")));
		assertEquals("base", broadcasts.get(0).getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
		// The file gives back the same fields and tracks in the same order.
		assertEquals(expanded, describe(AudioplayerPlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void reportsWhatItCanNotLoadExpandOrSave() throws Exception {
		// With no current playlist, expanding fails, and so does saving.
		assertEquals("ERROR_EXPANDING", run(AudioplayerPlaylistManager.BROADCAST_ERROR, expand("songs")));
		assertEquals("ERROR_SAVING", run(AudioplayerPlaylistManager.BROADCAST_ERROR, action("SAVE", "songs")));
		assertEquals("NOT_FOUND", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				AudioplayerPlaylistManager.createLoadIntent(host.app, "missing")));
		// An empty file name fails to load, while a missing one is NOT_FOUND.
		assertEquals("ERROR_LOADING", run(AudioplayerPlaylistManager.BROADCAST_ERROR,
				AudioplayerPlaylistManager.createLoadIntent(host.app, "")));

		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		assertEquals("ERROR_SAVING", run(AudioplayerPlaylistManager.BROADCAST_ERROR, action("SAVE", "")));
		assertEquals("SAVED", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, action("SAVE", "old")));
		Thread.sleep(20);
		// The file is at least 20 ms old when loaded with a maximum age of 10 ms, so it is STALE
		// and not loaded.
		assertEquals("STALE", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				action("LOAD", "old").putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L)));
	}

	@Test
	public void cancelStopsTheLoadOrTheExpandUnderWay() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		// The cancel follows the expand at once; the expand ends cancelled and leaves the current
		// playlist as it was, with no tracks.
		assertEquals("CANCELLED_EXPANDING", run(AudioplayerPlaylistManager.BROADCAST_ERROR,
				expand("songs"), action("CANCEL", null)));
		assertEquals(base().id, AudioplayerPlaylistManager.getCurrentPlaylist().id);
		assertEquals(0, AudioplayerPlaylistManager.getCurrentPlaylist().tracks.size());

		newProcess();
		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		assertEquals("SAVED", run(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, action("SAVE", "songs")));
		// Cancelling right behind the load of a saved file gives CANCELLED_LOADING.
		assertEquals("CANCELLED_LOADING", run(AudioplayerPlaylistManager.BROADCAST_ERROR,
				AudioplayerPlaylistManager.createLoadIntent(host.app, "songs"), action("CANCEL", null)));
	}

	@Test
	public void theCopiesHandTheExpandedPlaylistOnAndReportACancelledExpandOnce() throws Exception {
		// Each name picks a copy of the manager class, with its own class name, action prefix and
		// preferences name.
		for (String copy : new String[] {"1584440091_2f5b664ba1", "1584440163_bed4adb531", "1584440242_b164b2299e",
				"1584440323_69eb71a88a", "1584440404_3fb3544120", "1584440480_052d641037"}) {
			newProcess();
			String prefix = "com.melrorio.songs.Audioplayer_" + copy + ".PlaylistManager";
			Class<?> type = Class.forName("com.melrorio.songs.Audioplayer_" + copy + "_PlaylistManager");
			Field current = null;
			// The copy's current playlist is a static field of type Playlist; the last such field
			// found is used.
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
					current = field;
				}
			}
			current.setAccessible(true);
			current.set(null, base());
			// The shared manager gets the same object that the copy holds.
			AudioplayerPlaylistManager.setCurrentPlaylist((Playlist) current.get(null));
			AudioService player = PlayTest.play("https://example.com/a.mp3");
			listen(prefix + ".broadcast.ERROR");

			// The player hears of the expanded playlist, which replaces the one it plays.
			host.start(expand("").setClassName(host.app, type.getName()).setAction(prefix + ".action.EXPAND"));
			// The copy's expand, given its own class and action, runs until the player has been
			// cleared.
			host.runUntil(() -> player.player == null);
			// The copy's field now holds base's name with the four expanded tracks.
			assertEquals(copy, "Base|4", ((Playlist) current.get(null)).name + "|" + ((Playlist) current.get(null)).tracks.size());

			// The cancel stops the instance, so a new one takes the next two intents.
			host.services.remove(type);
			// The cancel and a second expand go back to back to the new instance.
			host.start(action("CANCEL", null).setClassName(host.app, type.getName()).setAction(prefix + ".action.CANCEL"),
					expand("").setClassName(host.app, type.getName()).setAction(prefix + ".action.EXPAND"));
			// Runs the copy's service looper, then the main looper, without waiting for any
			// broadcast.
			shadowOf((Looper) ReflectionHelpers.getField(host.service(type.asSubclass(Service.class)), "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
			// Since newProcess only one listened broadcast arrived in all.
			assertEquals(copy, 1, broadcasts.size());
			// The copy's preferences, stored under its prefix, hold the status by name under
			// STATUS.
			assertEquals(copy, "CANCELLED_EXPANDING", host.app.getSharedPreferences(prefix, 0).getString("STATUS", null));
		}
	}
}
