package com.melrorio.songs;

/**
 * The state of one key of an AudioCacheMap: where its file is, and whether it was downloaded.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean downloaded;
	public int progress;
	public CacheStatus status = CacheStatus.READY;

	/** The item of a key that the cache doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
