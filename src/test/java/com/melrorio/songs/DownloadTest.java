/*
 * Tests downloads end to end: the screen's download, delete and cancel buttons, the FileDownloader
 * and AudioCacheService behind them, the cache's capacity and FileFetcher's progress by chunks. A
 * local HttpServer answers every path with the same SONG bytes, flushing the first 1000 at once
 * and the rest after; on paths ending in /slow.mp3 it holds the rest back until slowSongGoesOn is
 * counted down. launch makes a one-track playlist current and starts the screen through Host,
 * whose runUntil drives services and the main looper until the track's row shows the status asked
 * for.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DownloadTest {
	/**
	 * 10000 bytes, all set to 7 before each test; the body of every answer and what each
	 * downloaded file must equal.
	 */
	private static final byte[] SONG = new byte[10000];
	private HttpServer server;
	private String address;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile; it holds the
	 * Accept header of the latest request.
	 */
	private volatile String acceptHeader;
	/**
	 * A count of one: a test or stopServer counts it down to let a slow answer finish.
	 */
	private final CountDownLatch slowSongGoesOn = new CountDownLatch(1);
	private Host host;
	private AudioplayerActivity activity;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void startServer() throws IOException {
		Arrays.fill(SONG, (byte) 7);
		// Port 0 lets the system pick a free port, read back below to build the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html are labelled as an HTML page and all others as MPEG audio,
			// with the same body either way.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length of 10000 is announced before the body, which is what the client sees
			// as the total.
			exchange.sendResponseHeaders(200, SONG.length);
			OutputStream body = exchange.getResponseBody();
			body.write(SONG, 0, 1000);
			// The first 1000 bytes reach the client before the rest, so a slow download is under
			// way while it waits.
			body.flush();
			try {
				if (path.endsWith("/slow.mp3")) {
					// The wait ends after ten seconds at most, and the rest is written either way.
					slowSongGoesOn.await(10, TimeUnit.SECONDS);
				}
				body.write(SONG, 1000, SONG.length - 1000);
			}
			catch (InterruptedException | IOException e) {
				// The client went away.
			}
			exchange.close();
		});
		server.start();
		// Each test's addresses are new, so that no download of an earlier run is in the cache.
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
		// No playlist set by an earlier test stays current.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stopServer() {
		// Releases a slow answer still waiting, so its handler can end before the server stops.
		slowSongGoesOn.countDown();
		server.stop(0);
	}

	/** Starts the screen on a playlist of one track at that address. */
	private void launch(String location) throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("songs", "Songs", "Songs", "", "", "",
				new ArrayList<AudioItem>(Collections.singletonList(new AudioItem("Song", "", location, "track")))));
		host = new Host();
		activity = ScreenTest.launch(host).get();
		host.listen(broadcasts, "com.melrorio.songs.AudioCache.broadcast.", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED");
	}

	private String status() {
		// Reads the status text of the first row of the tracks list.
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		return ((TextView) tracks.getChildAt(0).findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Taps the first row's download button and runs until that row shows the status; one that
	 * never shows fails as timed out.
	 */
	private void download(String location, String status) throws Exception {
		launch(location);
		PlayTest.tap(activity, 0, R.id.download);
		host.runUntil(() -> status.equals(status()));
	}

	@Test
	public void downloadsATrackForOfflinePlay() throws Exception {
		String song = address + "/song.mp3";
		download(song, "DOWNLOADED");
		// The downloader asks for any audio type.
		assertEquals("audio/*", acceptHeader);
		assertTrue(host.audioCache.isCached(song));
		String path = host.audioCache.getFilePath(song);
		// The file lies under the cache's own directory.
		assertTrue(path.startsWith(host.audioCache.getDirectory()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aDownloadedTrackIsKeptUntilDeleted() throws Exception {
		String song = address + "/song.mp3";
		download(song, "DOWNLOADED");
		String path = host.audioCache.getFilePath(song);
		// A second request for a cached track is accepted and answered with ALREADY_IN_CACHE
		// instead of a new fetch.
		assertTrue(host.audioCache.downloadFile(song));
		host.runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));
		// No download is under way, so the service shows none.
		assertTrue(shadowOf(host.audioCache).isForegroundStopped());

		PlayTest.tap(activity, 0, R.id.delete);
		// Delete broadcasts DELETED and the row goes back to READY.
		host.runUntil(() -> broadcasts.contains("DELETED") && "READY".equals(status()));
		assertFalse(new File(path).exists());
		assertFalse(host.audioCache.isCached(song));
	}

	@Test
	public void aPageInsteadOfAudioIsAnError() throws Exception {
		download(address + "/page.html", "ERROR");
		// The toast text is also the failure message; it must name the content type that came
		// back.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("text/html"));
	}

	@Test
	public void cancelStopsTheDownloadButNotTheOnesQueuedBehindIt() throws Exception {
		String song = address + "/slow.mp3";
		// The slow song stalls after its first 1000 bytes, so the row stays DOWNLOADING.
		download(song, "DOWNLOADING");
		String queued = address + "/song.mp3";
		// A second download queued behind the slow one.
		assertTrue(host.audioCache.downloadFile(queued));
		PlayTest.tap(activity, 0, R.id.cancel);
		host.runUntil(() -> "CANCELLED".equals(status()));
		// Android would destroy a downloader that stopped itself, and drop its queue.
		if (shadowOf(host.service(FileDownloader.class)).isStoppedBySelf()) {
			// Host keeps one instance a class, so removing it makes the next start build a new
			// downloader.
			host.services.remove(FileDownloader.class).destroy();
		}
		// The download under way ends.
		slowSongGoesOn.countDown();
		host.runUntil(() -> host.audioCache.getItem(song).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(host.audioCache.isCached(song));
		// The queued download still completes after the cancel.
		host.runUntil(() -> host.audioCache.isCached(queued));
	}

	@Test
	public void requestsWithNoExtrasAreReported() throws Exception {
		host = new Host();
		host.listen(broadcasts, "com.melrorio.songs.FileDownloader.broadcast.", "CANCELLED", "ERROR");
		// A cancel of whatever is under way, and a download of nothing.
		host.start(new Intent("com.melrorio.songs.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class),
				new Intent(host.app, FileDownloader.class));
		// The two intents go back to back; the broadcasts may arrive in either order.
		host.runUntil(() -> broadcasts.contains("CANCELLED") && broadcasts.contains("ERROR"));
	}

	@Test
	public void pastItsCapacityTheCacheDeletesTheEldestFile() throws IOException {
		final List<String> deleted = new ArrayList<String>();
		// A capacity of two; the listener records each deleted file's key and whether its deletion
		// worked.
		AudioCacheMap cache = new AudioCacheMap(2, (key, path, succeeded) -> deleted.add(key + " " + succeeded));
		File[] files = new File[3];
		// Three items marked downloaded in turn: the third pushes out song0, the eldest, and
		// deletes its file.
		for (int i = 0; i < 3; i++) {
			files[i] = File.createTempFile("song", ".mp3");
			cache.setItemPath("song" + i, files[i].getPath());
			cache.setItemDownloaded("song" + i, true);
		}
		// Exactly one deletion, and it worked.
		assertEquals(Collections.singletonList("song0 true"), deleted);
		assertFalse(files[0].exists());
		assertTrue(files[1].exists() && cache.isCached("song1") && cache.isCached("song2"));
		assertFalse(cache.containsItem("song0"));
	}

	@Test
	public void theFetcherReportsProgressByChunkAndStopsWhenCancelled() throws IOException {
		final List<Long> progress = new ArrayList<Long>();
		final long[] total = new long[1];
		File file = File.createTempFile("song", ".mp3");
		FileFetcher.Callback callback = new FileFetcher.Callback() {
			public int getChunkSize() {
				return 3000;
			}

			public boolean onProgress(long progressBytes) {
				progress.add(progressBytes);
				return false;
			}

			public void setTotalBytes(long totalBytes) {
				total[0] = totalBytes;
			}
		};
		FileFetcher.fetch(address + "/song.mp3", file, "audio/*", Collections.singletonList("text/html"), callback);
		// setTotalBytes gets the announced length of 10000.
		assertEquals(SONG.length, total[0]);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		// Chunks of 3000 over 10000 bytes report 3000, 6000 and 9000; the last 1000 bytes make no
		// full chunk and bring no fourth report.
		assertEquals(Arrays.asList(3000L, 6000L, 9000L), progress);

		// onProgress answering true stops the fetch at its first chunk of 1000, and the partial
		// file is deleted.
		FileFetcher.fetch(address + "/song.mp3", file, "audio/*", null, new FileFetcher.Callback() {
			public int getChunkSize() {
				return 1000;
			}

			public boolean onProgress(long progressBytes) {
				return true;
			}

			public void setTotalBytes(long totalBytes) {
			}
		});
		assertFalse(file.exists());
	}
}
