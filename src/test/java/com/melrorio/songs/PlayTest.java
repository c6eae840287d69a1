/*
 * Tests playback from the screen and AudioService's answer to playlist changes, with Robolectric's
 * ShadowMediaPlayer as the player. ShadowMediaPlayer only plays data sources registered with media
 * info, so playable registers each address before it is played, and play builds an AudioService
 * from a play intent and checks that it started. tap is shared with DownloadTest: button 0 clicks
 * the whole row, any other id clicks that view inside the row.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A tall screen, so that the rows tapped are laid out as children of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlayTest {
	@Before
	public void newProcess() {
		// No current playlist is left over from an earlier test.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	static void tap(AudioplayerActivity activity, int row, int button) {
		// getChildAt counts rows laid out on screen, which on this screen begin with the first
		// track.
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		(button == 0 ? tracks.getChildAt(row) : tracks.getChildAt(row).findViewById(button)).performClick();
	}

	private static DataSource playable(String uri) {
		// A duration of 1000 ms and no preparation delay, so the player can start as soon as the
		// looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return DataSource.toDataSource(uri);
	}

	/** Plays the address from the current playlist, as the screen has the player do. */
	static AudioService play(String uri) {
		playable(uri);
		// Start id 1 delivers the play intent; idling the main looper then lets the player prepare
		// and start.
		AudioService service = Robolectric.buildService(AudioService.class,
				AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), uri)).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
		return service;
	}

	@Test
	public void tappingATrackPlaysItsDownloadedFileOrElseItsLocation() throws Exception {
		Host host = new Host();
		AudioplayerActivity activity = ScreenTest.launch(host).get();
		// The first track of the playlist the screen loaded.
		AudioItem morning = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0);

		// Nothing is downloaded yet, so the player gets the track's location.
		DataSource streamed = playable(morning.location);
		tap(activity, 0, 0);
		host.runUntil(() -> host.service(AudioService.class) != null);
		AudioService player = host.service(AudioService.class);
		assertEquals(streamed, shadowOf(player.player).getDataSource());

		// An empty file in the app's files is recorded as the track's download, in the cache named
		// after the playlist id.
		File file = new File(host.app.getFilesDir(), "morning.mp3");
		new FileOutputStream(file).close();
		AudioCacheMap cache = AudioCacheService.getCache(host.app.getString(R.string.playlist_id) + ".cache");
		cache.setItemPath(morning.location, file.getPath());
		cache.setItemDownloaded(morning.location, true);
		DataSource downloaded = playable(file.getPath());
		// A second tap on the same row plays the cached file, through the same AudioService.
		tap(activity, 0, 0);
		host.runUntil(() -> downloaded.equals(shadowOf(player.player).getDataSource())
				&& shadowOf(player.player).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(activity.getString(R.string.playing, morning.title),
				((android.widget.TextView) activity.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void aTrackWithNoAddressShowsWhy() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("bad", "Bad", "Bad", "", "", "", new ArrayList<AudioItem>(
				Arrays.asList(new AudioItem("Nowhere", "", "no address", "track")))));
		Host host = new Host();
		AudioplayerActivity activity = ScreenTest.launch(host).get();
		// The location isn't a URL, so the tap shows the invalid location message as a toast.
		tap(activity, 0, 0);
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.invalid_location, "no address"), ShadowToast.getTextOfLatestToast());
		// No player service was started for the bad track.
		assertNull(host.service(AudioService.class));
	}

	@Test
	public void aPlaylistThatReplacesTheOnePlayedStopsIt() throws Exception {
		Host host = new Host();
		// An empty playlist made current before play, so it is the one played.
		Playlist played = new Playlist("played", "", "", "", "", "", new ArrayList<AudioItem>());
		AudioplayerPlaylistManager.setCurrentPlaylist(played);
		AudioService service = play("https://example.com/a.mp3");

		// A playlist that replaces another one than the one played leaves it playing.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("other", "", "", "", "", "", new ArrayList<AudioItem>()));
		AudioService.onPlaylistLoaded(new Playlist("loaded", "", "", "", "", "", new ArrayList<AudioItem>()));
		// Idling delivers whatever the service posted for the load; its player is still STARTED
		// after that.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
		// Expanding the playlist played replaces it.
		AudioplayerPlaylistManager.setCurrentPlaylist(played);
		// An EXPAND of the songs file run through Host; the test passes once the service has set
		// its player to null.
		host.start(PlaylistManagerTest.expand("songs"));
		host.runUntil(() -> service.player == null);
	}
}
