/*
 * Declares the calls a client makes on the bound cache service. Per-item setters take a file, and
 * the download, delete and lookup calls take a key. switchCache and mergeAndDeleteCache pick the
 * cache by its file name.
 */
package com.melrorio.songs;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService.
 */
public interface AudioCacheApi {
	/**
	 * AudioCacheMap.setItemStatus calls this, when one is set, with the key and its new status.
	 */
	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheStatus status);
	}

	void setItemProgress(String file, int progress);
	void setItemProgressState(String file, int progress, CacheItem.CacheStatus status);
	void setItemDownloaded(String file, boolean downloaded);
	void setItemStatus(String file, CacheItem.CacheStatus status);
	boolean startDownload(String key, boolean force, boolean hasAutoplay, PendingIntent autoplayIntent);
	boolean downloadFile(String key);
	void cancelDownload(String key);
	boolean deleteCache(String key);
	CacheItem getItem(String key);
	String getDirectory();
	boolean containsItem(String key);
	boolean isCached(String key);
	String getFilePath(String key);
	String getItemName(String key);
	void switchCache(String fileName);
	void mergeAndDeleteCache(String fileName);
}
