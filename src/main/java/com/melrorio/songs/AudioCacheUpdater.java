/*
 * Works one request at a time on the IntentService worker thread and shows the saving notification
 * from onCreate, as AudioCacheSaver does. An action other than SET_DOWNLOADED returns at once,
 * with no broadcast. The map it updates is written back with AudioCacheSaver.writeFile.
 */
package com.melrorio.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME, the registered
 * map or else the saved file, and saves that file. It broadcasts SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.melrorio.songs.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.melrorio.songs.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.readFile(this, fileName);
				}
				catch (FileNotFoundException e) {
					// With no saved file yet, a new map of the default capacity starts the file,
					// so the download is still recorded.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			cache.setItemPath(key, intent.getStringExtra("com.melrorio.songs.extra.PATH"));
			cache.setItemDownloaded(key, true);
			// This notifies the map's status listener only for a registered map that has one,
			// since a map read or made here has none.
			cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.writeFile(this, fileName, cache);
			result = "SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.melrorio.songs.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra, including KEY, PATH and AUDIO_CACHE_FILENAME, goes out with the
		// result.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
