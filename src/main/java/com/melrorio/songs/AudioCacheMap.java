package com.melrorio.songs;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, the least recently used first. Past its capacity the map evicts the
 * least recently used item, deletes its file and reports that through the delete listener.
 * Saver, loader and service threads share a map, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onDeleteResult(String key, String file_path, boolean succeeded);
	}

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				String path = eldest.getValue().path;
				if (path.length() > 0 && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setItemProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setItemProgressState(String key, int progress, CacheItem.CacheStatus status) {
		item(key).progress = progress;
		setItemStatus(key, status);
	}

	public synchronized void setItemDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized CacheItem.CacheStatus getItemStatus(String key) {
		return getItem(key).status;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	public synchronized String getItemName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The app's cache directory, which Android gives as java.io.tmpdir, holds the downloads.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** A path in the directory, named after the key and unique to it. */
	public String createFilePath(String key) {
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" +
				URLUtil.guessFileName(key, null, null)).getPath();
	}

	/** The other map's items join this map's, and replace those of the same key. */
	public void combine(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(otherItems);
		}
	}

	/** Writes the number of items, then each item's key, path and whether it was downloaded. */
	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().path);
			out.writeBoolean(entry.getValue().downloaded);
		}
		out.flush();
	}

	/**
	 * Reads what write wrote, into a map with no listeners. A downloaded item is DOWNLOADED, any
	 * other READY.
	 */
	public static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
		}
		return map;
	}
}
