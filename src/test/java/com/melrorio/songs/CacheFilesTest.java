/*
 * Tests how AudioCacheService keeps caches in the app's files across simulated processes, driven
 * through Host. Each test starts a process with newProcess, which resets Host's shared state,
 * switches the service to a named cache and waits for the broadcast saying its file was read or
 * missing. The app's files outlive newProcess, so a cache saved before it is read back after it.
 * Broadcast names pile up in one list and await consumes them one at a time, so waiting twice for
 * SAVED needs two of them.
 */
package com.melrorio.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
	/**
	 * Actions of the cache service's broadcasts start with this, and the list keeps only the part
	 * after it.
	 */
	private static final String PREFIX = "com.melrorio.songs.AudioCache.broadcast.";
	private Host host;
	/**
	 * Names received and not yet awaited; a name can occur more than once.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	/** A new process whose audio cache service is switched to the cache of that name. */
	private void newProcess(String cacheName) throws Exception {
		host = new Host();
		broadcasts.clear();
		// The listener is registered before the switch so that the switch's own broadcast is
		// recorded.
		host.listen(broadcasts, PREFIX, "SAVED", "LOADED", "ERROR", "DOWNLOADED");
		host.audioCache.switchCache(cacheName);
		// Its file is loaded, or not found.
		await(host.app.getFileStreamPath(cacheName).exists() ? "LOADED" : "ERROR");
	}

	private void await(String broadcast) throws Exception {
		// List.remove(Object) is true only when it found the name, and it removes one occurrence,
		// so each await consumes exactly one broadcast.
		host.runUntil(() -> broadcasts.remove(broadcast));
	}

	private Intent action(String name) {
		// An explicit intent for one of the service's actions, delivered by Host.start.
		return new Intent("com.melrorio.songs.AudioCache.action." + name, null, host.app, AudioCacheService.class);
	}

	@Test
	public void aSavedCacheLoadsInANewProcess() throws Exception {
		newProcess("saved.cache");
		// The path goes on the registered map directly, while the downloaded flag goes through the
		// service.
		AudioCacheService.getCache("saved.cache").setItemPath("song", "/songs/song.mp3");
		host.audioCache.setItemDownloaded("song", true);
		host.start(action("SAVE_CACHE"));
		await("SAVED");

		// The file now exists, so this newProcess waits for LOADED rather than ERROR.
		newProcess("saved.cache");
		assertTrue(host.audioCache.isCached("song"));
		assertEquals("/songs/song.mp3", host.audioCache.getFilePath("song"));
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
		newProcess("saved.cache");
		host.audioCache.setItemStatus("song", CacheItem.CacheStatus.READY);
		host.start(action("SAVE_CACHE"));
		// The saver writes the file, and the song is downloaded, a millisecond later, before the
		// saver's SAVED arrives.
		host.start(shadowOf(host.app).getNextStartedService());
		// Running the saver's own service looper does its work now, while the song is still READY.
		shadowOf(ReflectionHelpers.<Looper>getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
		// The sleep puts the change that follows at least a millisecond after the saver's work.
		Thread.sleep(1);
		host.audioCache.setItemDownloaded("song", true);
		host.audioCache.setItemStatus("song", CacheItem.CacheStatus.DOWNLOADED);
		await("SAVED");
		// Even with ONLY_IF_CHANGED a save happens, because the download came after the last save,
		// and the next process finds the song cached.
		host.start(action("SAVE_CACHE").putExtra("com.melrorio.songs.extra.ONLY_IF_CHANGED", true));
		await("SAVED");

		newProcess("saved.cache");
		assertTrue(host.audioCache.isCached("song"));
	}

	@Test
	public void mergeAndDeleteBringsAnotherCacheIntoTheCurrentOne() throws Exception {
		newProcess("current.cache");
		// A second cache with the default capacity and no listener for deleted files, written
		// under its own file name.
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		other.setItemPath("other song", "/songs/other.mp3");
		other.setItemDownloaded("other song", true);
		AudioCacheSaver.writeFile(host.app, "other.cache", other);
		host.audioCache.setItemStatus("current song", CacheItem.CacheStatus.READY);

		// The merge loads the other file, hence LOADED; its items join the current cache without
		// removing the current ones.
		host.audioCache.mergeAndDeleteCache("other.cache");
		await("LOADED");
		assertTrue(host.audioCache.isCached("other song"));
		assertTrue(host.audioCache.containsItem("current song"));
		assertTrue(AudioCacheService.getCache("current.cache").isCached("other song"));
		assertNull(AudioCacheService.getCache("other.cache"));
		// The merged file is deleted later, so the host runs until it is gone.
		host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

		// A cache that was merged is not looked for again.
		host.audioCache.mergeAndDeleteCache("other.cache");
		// peekNextStartedService leaves the queue as it is; null means the repeated merge started
		// no service.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheUpdatesThatCachesFile() throws Exception {
		newProcess("current.cache");
		// A downloader's DOWNLOADED that names another cache file; the service records it there
		// and not in the current cache.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(
				new Intent("com.melrorio.songs.FileDownloader.broadcast.DOWNLOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.melrorio.songs.extra.FROM_URI", "song")
						.putExtra("com.melrorio.songs.extra.TO_PATH", "/songs/song.mp3")
						.putExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME", "earlier.cache"));
		await("DOWNLOADED");
		AudioCacheMap earlier = AudioCacheLoader.readFile(host.app, "earlier.cache");
		assertTrue(earlier.isCached("song"));
		assertEquals("/songs/song.mp3", earlier.getFilePath("song"));
		assertFalse(host.audioCache.containsItem("song"));
	}

	@Test
	public void loadingAMissingCacheIsAnError() throws Exception {
		newProcess("current.cache");
		// A load of a file that doesn't exist answers ERROR and doesn't create the file.
		host.start(action("LOAD_CACHE").putExtra("com.melrorio.songs.extra.FILENAME", "missing.cache"));
		await("ERROR");
		assertFalse(host.app.getFileStreamPath("missing.cache").exists());
	}
}
