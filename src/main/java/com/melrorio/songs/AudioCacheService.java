/*
 * Keeps the app's current audio cache map, named by a cache file name, and drives the background
 * services that load, save, update and fill it. Methods start work by sending intents to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Four inner receivers
 * take those services' local broadcasts, update item state in the current map and re-broadcast
 * results under AudioCache.broadcast actions. Item status changes stamp lastChangeTime, and a save
 * is started when the last counted download ends or the service is destroyed, if a change is newer
 * than the last finished save. A static registry maps cache file names to maps, so a map can be
 * found by name across these steps.
 */
package com.melrorio.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to currentCache. While that
 * field is null, the getters return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
		
	/**
	 * Receives the results of file deletions that a map reports: success becomes a DELETED
	 * broadcast, and failure becomes an ERROR broadcast whose message names the path. It is
	 * attached to every map this service creates or activates.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		public void onDeleteResult(String key, String file_path, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(key, file_path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file_path));
			}
		}
	};

	
	/**
	 * Created during field initialization, before onCreate runs. statusListener is declared
	 * further down, so it is still null at this point; it is attached to this map in onCreate
	 * instead.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	/**
	 * Name of the cache file the current map belongs to. Empty means the map has no file yet, and
	 * switchCache then passes combine=true to activateCache instead of saving the map.
	 */
	private String currentCacheName = "";
	/**
	 * Cache name to load once the running save ends. The saver receiver starts loading it after
	 * SAVED, CANCELLED or ERROR, and startLoading clears it when it loads that name directly.
	 */
	private String pendingCacheName = "";
	/**
	 * Keys of downloads this service started or saw reported as downloading; a repeated start for
	 * such a key returns early. The set is created lazily and set back to null when its last key
	 * is removed.
	 */
	private Set<String> pendingDownloads;

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts the startForeground calls made for downloads. Each finished, cancelled or failed
	 * download that this service accounts for lowers it. At zero it is clamped, a save is started
	 * if needed, and the notification is removed.
	 */
	private int activeDownloadCount;
	/**
	 * Optional outside listener; it receives each status change after the local STATUS_CHANGE
	 * broadcast has been sent.
	 */
	private AudioCacheApi.StatusListener external_status_listener;
	
	/**
	 * Static registry of maps by cache file name, shared by every instance of this service in the
	 * process and created on the first registerCache call. Being a ConcurrentHashMap, it can be
	 * read and written from more than one thread.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Local, in-process broadcast channel used for every result sent and received here. It is set
     * in onCreate, so nothing may be broadcast before that.
     */
    LocalBroadcastManager broadcastManager;


	/**
	 * Capacity passed to every new AudioCacheMap created here.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}
	
	/**
	 * Cache name of the save in flight, or empty. startSaver refuses a second save of the same
	 * name while it is set, and saver broadcasts for other names are ignored.
	 */
	private String savingFileName;
	/**
	 * lastChangeTime is stamped on item status changes and after loads or merges. lastSaveTime
	 * takes the start time of the last save that reported SAVED, and saveStartTime is when the
	 * running save began. hasUnsavedChanges compares the first two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	
	/**
	 * Cache name of the load in flight, or empty; startLoading refuses to restart a load of the
	 * same name while it is set.
	 */
	private String loadingFileName;
	
	/**
	 * Adds or replaces the map for a name, or removes the entry when cache is null; a null or
	 * empty name is ignored. Example: registerCache("a", m) followed by registerCache("a", null)
	 * leaves no entry for "a".
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				}
				else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cache = null;
		if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
			cache = cacheMaps.get(fileName);
		}
		return cache;
	}
	
	/**
	 * Persists a flag under "notfound_" plus the name in the private "AudioCacheService"
	 * preferences; mergeAndDeleteCache reads it and skips that name from then on. apply updates
	 * the in-memory preferences at once and writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Registers the map under the name before starting AudioCacheSaver, so the map can be found by
	 * that name through getCache; only the name travels in the intent. A request whose name equals
	 * savingFileName is dropped, so asking again for a name already being saved does nothing.
	 * ContextCompat starts a foreground service on Android O and later.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFileName))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("com.melrorio.songs.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Recorded so the SAVED handler can set lastSaveTime to the start of the save rather
			// than its end; changes made while saving then still count as unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Makes the map registered under fileName current. If none is registered, a new empty map is
	 * made current, registered and loaded, and combine has no effect. If one is registered, it
	 * takes over both listeners; when combine is set and it is a different object, it first
	 * receives the current map through combine, then replaces it.
	 */
	private void activateCache(String fileName, boolean combine) {
		AudioCacheMap cache = getCache(fileName);
		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(fileName, currentCache);
			startLoading(fileName);
		}
		else {
			// A map from the registry may have had its listeners cleared by onDestroy, so both are
			// set again here.
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (combine && (currentCache != null) && (cache != currentCache)) {
				cache.combine(currentCache);
			}
			currentCache = cache;
		}
		currentCacheName = fileName;
	}
	
	/**
	 * Starts a save of the current map under currentCacheName only when a status change is newer
	 * than the last finished save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, currentCache);
		}
	}
	
	private void broadcastAlreadyInCache(String key, String file_path) {
		Intent intent = new Intent();
		intent.setAction("com.melrorio.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
		intent.putExtra("com.melrorio.songs.extra.TO_PATH", file_path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Millisecond times are compared. A change at 1000 and a save started at 1000 count as
	 * saved. A change at 1001 does not.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Builds the download notification once, on the "audio_cache" channel created in onCreate, and
	 * reuses it. Later calls change its text and progress in place, which is why each new download
	 * resets the text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Each download increments the count. Calling startForeground again with the same id replaces
	 * the single notification rather than adding another.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Saves the current map under the given name, which need not be currentCacheName; switchCache
	 * uses this to save the old cache before activating another.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, currentCache);
	}

	/**
	 * ArraySet ignores a key that is already present, so each key is held once however many times
	 * it is reported.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * Starts AudioCacheLoader for the name unless that name is already loading; null or empty
	 * names are ignored. The result arrives at AudioCacheLoaderReceiver, which clears
	 * loadingFileName. Loading the pending name here makes the later pending load unnecessary, so
	 * pendingCacheName is cleared.
	 */
	final void startLoading(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.melrorio.songs.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingCacheName)) {
				pendingCacheName = "";
			}
		}
	}
	
    /**
     * Sent after a download finishes for the current map, or after AudioCacheUpdater saves one for
     * another cache. FROM_URI is the key and TO_PATH the file.
     */
    final void broadcastDownloaded(String key, String file_path) {
	    Intent intent = new Intent();
	    intent.setAction("com.melrorio.songs.AudioCache.broadcast.DOWNLOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
		intent.putExtra("com.melrorio.songs.extra.TO_PATH", file_path);
	    broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String key, final String file_path) {
		Intent intent = new Intent();
		intent.setAction("com.melrorio.songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
		intent.putExtra("com.melrorio.songs.extra.TO_PATH", file_path);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Error without a message. FILE is sent as an empty string so that receivers always find the
     * extra.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.melrorio.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrorio.songs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
    }
    
   	/**
   	 * Here FILE carries the item key, not a cache name.
   	 */
   	final void broadcastErrorMessage(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("com.melrorio.songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrorio.songs.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.melrorio.songs.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME is the name of the cache that finished loading or merging, not an item key.
     */
    final void broadcastLoaded(String key) {
	    Intent intent = new Intent();
	    intent.setAction("com.melrorio.songs.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.melrorio.songs.extra.FILENAME", key);
	    broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent when a save or a load for the given cache name is cancelled.
     */
    final void broadcastCancelled(String key) {
	    Intent intent = new Intent();
	    intent.setAction("com.melrorio.songs.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.melrorio.songs.extra.FILENAME", key);
	    broadcastManager.sendBroadcast(intent);
    }

    /**
     * This setter and the three after it forward to the current map and do nothing while there is
     * none, as after onDestroy.
     */
    public final void setItemProgress(String file, int progress) {
    	if (currentCache != null) {
    		currentCache.setItemProgress(file, progress);
    	}
    }
    
    public final void setItemProgressState(String file, int progress, CacheItem.CacheStatus status) {
    	if (currentCache != null) {
    		currentCache.setItemProgressState(file, progress, status);
    	}
    }
    
    public final void setItemDownloaded(String file, boolean downloaded) {
    	if (currentCache != null) {
    		currentCache.setItemDownloaded(file, downloaded);
    	}
    }
    
    public final void setItemStatus(String file, CacheItem.CacheStatus status) {
    	if (currentCache != null) {
    		currentCache.setItemStatus(file, status);
    	}
    }
	
    /**
     * Starts a download of key into the current map. Returns true when the download is started,
     * already pending or already on disk; returns false for a null or empty key, when there is no
     * current map, or when there is no network. Example: with force false and a cached key whose
     * file exists, the item becomes READY and ALREADY_IN_CACHE is sent. If that file is gone, the
     * download starts again.
     */
    public final boolean startDownload(String key, boolean force, boolean hasAutoplay, final PendingIntent autoplayIntent) {
		if (isPendingDownload(key)) {
			return true;
		}
		if ((currentCache != null) && (key != null) && (key.length() > 0)) {
			if ((!force) && (currentCache.isCached(key))) {
				String path = currentCache.getFilePath(key);
				if ((new File(path)).exists()) {
					currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// Foreground is entered before the item is queued and the download started, so the
			// count and notification already cover it when FileDownloader reports back.
			if (NetworkUtils.isAvailable()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				startDownloadForeground(notification);
				currentCache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
		    	(new File(currentCache.getDirectory())).mkdirs();
				String path = currentCache.createFilePath(key);
				currentCache.setItemPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class); 
				intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
				intent.putExtra("com.melrorio.songs.extra.TO_PATH", currentCache.getFilePath(key));
				intent.putExtra("com.melrorio.songs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.melrorio.songs.extra.AUTOPLAY", hasAutoplay);
				// AUDIO_CACHE_FILENAME ties the result to this cache. FileDownloaderReceiver
				// compares it with currentCacheName, which may have changed by the time the
				// download ends.
				intent.putExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				intent.putExtra("com.melrorio.songs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.melrorio.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.melrorio.songs.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable to FileDownloader.
				ArrayList<String> blocked_content_types = new ArrayList<String>();
				blocked_content_types.add("text/html");
				intent.putStringArrayListExtra("com.melrorio.songs.extra.UNACCEPTABLE_MIME_TYPES", blocked_content_types);
				startService(intent);
				// The key is marked pending last, so repeat calls for it return true at once until
				// the download ends.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
    }
    
    public final boolean downloadFile(String key) {
		return startDownload(key, false, false, null);
    }
    
    /**
     * Sends a CANCEL action to FileDownloader only while the item is QUEUED or DOWNLOADING. The
     * item status and the download count are updated later, when the CANCELLED broadcast comes
     * back.
     */
    public final void cancelDownload(String key) {
    	if ((currentCache != null) && (key != null) && (key.length() > 0)) {
			CacheItem.CacheStatus status = currentCache.getItemStatus(key);
			if ((status == CacheItem.CacheStatus.QUEUED) ||
				(status == CacheItem.CacheStatus.DOWNLOADING)) {
				Intent intent = new Intent("com.melrorio.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
				intent.putExtra("com.melrorio.songs.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
    	}
    }
    
    /**
     * Deletes a cached item's file and resets the item to not downloaded and READY. It needs a
     * current map, a non-empty key and an available network, and it returns true once the key is
     * cached, even if the path is empty. FileDeleteTask deletes the file, and its callback updates
     * the item and broadcasts DELETED or an error. A file that is already missing is reset at
     * once, with no broadcast.
     */
    public final boolean deleteCache(final String key) {
		if ((currentCache != null) && (key != null) && (key.length() > 0)) {
			if (NetworkUtils.isAvailable()) {
				if (currentCache.isCached(key)) {
					final String path = currentCache.getFilePath(key);
					if ((path != null) && (path.length() > 0)) {
						if ((new File(path)).exists()) {
							(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								public void onResult(boolean result) {
									if (result) {
										currentCache.setItemDownloaded(key, false);
										currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
										broadcastDeleted(key, path);
									}
									else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							})).execute(path);
						}
						else {
							currentCache.setItemDownloaded(key, false);
							currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
    }

    /**
     * This lookup and the ones after it give empty defaults (an empty item, an empty string or
     * false) when there is no current map.
     */
    public final CacheItem getItem(String key) {
    	if (currentCache != null) {
    		return currentCache.getItem(key);
    	}
    	return CacheItem.empty();
    }
    
    public final String getDirectory() {
    	if (currentCache != null) {
    		return currentCache.getDirectory();
    	}
		return "";
    }
    
    public final boolean containsItem(String key) {
    	if (currentCache != null) {
    		return currentCache.containsItem(key);
    	}
    	return false;
    }
    
    public final boolean isCached(String key) {
    	if (currentCache != null) {
    		return currentCache.isCached(key);
    	}
    	return false;
    }
    
    public final String getFilePath(String key) {
    	if (currentCache != null) {
    		return currentCache.getFilePath(key);
    	}
    	return "";
    }
    
    public final String getItemName(String key) {
    	if (currentCache != null) {
    		return currentCache.getItemName(key);
    	}
    	return "";
    }
    
    /**
     * Makes another cache current, and does nothing for the same name. With no current name, the
     * unnamed map is offered to the target through activateCache with combine set. Otherwise the
     * old map is registered and saved under its own name, then the target is activated without
     * combining. Example: switching from "a" to "b" saves "a", then loads or reuses "b".
     */
    public final void switchCache(String fileName) {
    	if (fileName.length() > 0) {
    		if (currentCache != null) {
    			if (fileName.equals(currentCacheName)) {
    				return;
    			}
    			if ((currentCacheName == null) || (currentCacheName.length() <= 0)) {
    				activateCache(fileName, true);
    				return;
    			}
    			registerCache(currentCacheName, currentCache);
    			saveCache(currentCacheName);
    		}    		
    		activateCache(fileName, false);
    	}
    }
    
    /**
     * Asks AudioCacheLoader to load the named cache with MERGE_AND_DELETE set, unless the name was
     * marked not found earlier or is the current cache. AudioCacheLoaderReceiver then folds it
     * into the current map and deletes its file.
     */
    public final void mergeAndDeleteCache(String fileName) {
    	if (fileName.length() > 0) {
    		boolean notfound = false;
    		if (fileName.length() > 0) {
    			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    			if (preferences != null) {
    				notfound = preferences.getBoolean("notfound_" + fileName, false);
    			}
    		}
    		if ((!notfound) && (!fileName.equals(currentCacheName))) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.melrorio.songs.extra.FILENAME", fileName);
				intent.putExtra("com.melrorio.songs.extra.MERGE_AND_DELETE", true);
				startService(intent);
    		}
    	}
    }
    
    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String key) {
    	return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

	/**
	 * Attached to each map made current here. Each status change stamps lastChangeTime, which
	 * keeps hasUnsavedChanges true until a save started after the change succeeds. It then sends
	 * STATUS_CHANGE with the status name and forwards the change to the external listener.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.melrorio.songs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.melrorio.songs.extra.STATUS", status.name());
			intent.putExtra("com.melrorio.songs.extra.FILE", file);
			broadcastManager.sendBroadcast(intent);
			if (external_status_listener != null) {
				external_status_listener.onStatusChanged(file, status);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands the client a binder around this service instance.
		return new AudioCacheBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Handles AudioCacheSaver results, but only for the name in savingFileName; a stale result for
	 * another name is ignored. Each outcome clears savingFileName so a new save can start, then
	 * starts loading any pending cache name.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrorio.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					// With lastSaveTime set to the time the save started, hasUnsavedChanges stays
					// false until the next status change, or stays true for a change made since.
					lastSaveTime = saveStartTime;
				    Intent broadcast_intent = new Intent();
				    broadcast_intent.setAction("com.melrorio.songs.AudioCache.broadcast.SAVED");
				    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast_intent.putExtra("com.melrorio.songs.extra.FILENAME", fileName);
				    broadcastManager.sendBroadcast(broadcast_intent);
					savingFileName = "";
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0)) {
						startLoading(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0)) {
						startLoading(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					broadcastError();
					savingFileName = "";
					if ((pendingCacheName != null) && (pendingCacheName.length() > 0)) {
						startLoading(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A LOADED without MERGE_AND_DELETE only counts when its
	 * name is still currentCacheName, so a load that finishes after a switch is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrorio.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.melrorio.songs.extra.MERGE_AND_DELETE", false);
					// Merge case: the registered map for the loaded name absorbs the current map,
					// becomes current and is registered under the current cache name. The loaded
					// cache's file in the app's files directory is then deleted, and the name is
					// marked not found and dropped from the registry, so mergeAndDeleteCache skips
					// it afterwards. Nothing happens if no map is registered under that name.
					if (mergeAndDelete) {
						boolean merged = false;
						if ((fileName.length() > 0) && (!fileName.equals(currentCacheName))) {
							AudioCacheMap cache = getCache(fileName);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									if ((cache != currentCache) && (currentCache != null)) {
										cache.combine(currentCache);
									}
									currentCache = cache;
									registerCache(currentCacheName, currentCache);
								}
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										public void onResult(boolean result) {
											// The result of deleting the merged cache file is not used.
										}
									})).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if ((fileName.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(fileName);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamped so the merged contents count as unsaved and are written on
							// the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
						   	broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentCacheName)) {
						// The registered map for this name becomes current. If it is a different
						// object from the current map, it first receives that map through combine.
						activateCache(fileName, true);
						if (fileName.equals(pendingCacheName)) {
							pendingCacheName = "";
						}
						// Stamped so the loaded map counts as changed and is saved by the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
					    broadcastLoaded(fileName);
					    loadingFileName = "";
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(loadingFileName))) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.melrorio.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.melrorio.songs.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if ((fileName != null) && (fileName.equals(loadingFileName))) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.melrorio.songs.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are dropped without any broadcast.
				if (!mergeAndDelete) {
					if ((fileName != null) && (fileName.equals(loadingFileName))) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
    
	/**
	 * Handles FileDownloader broadcasts. A broadcast counts when it names the current cache or
	 * when the current map already holds the key. A finished download for another cache is also
	 * passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast belongs to the currently active cache.
			boolean forCurrentCache = (fileName != null) && (fileName.equals(currentCacheName));
			if ("com.melrorio.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && ((forCurrentCache) || (currentCache.containsItem(key)))) {
					String path = intent.getStringExtra("com.melrorio.songs.extra.TO_PATH");
					currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Also marks a download started elsewhere as pending, so a later startDownload
					// for the key returns early.
					addPendingDownload(key);
					Intent broadcast_intent = new Intent();
			    	broadcast_intent.setAction("com.melrorio.songs.AudioCache.broadcast.DOWNLOADING");
			    	broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcast_intent.putExtra("com.melrorio.songs.extra.FROM_URI", key);
			    	broadcast_intent.putExtra("com.melrorio.songs.extra.TO_PATH", path);
			    	broadcastManager.sendBroadcast(broadcast_intent);
				}
			}
			if ("com.melrorio.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if ((forCurrentCache) || (currentCache.containsItem(key))) {
						String path = intent.getStringExtra("com.melrorio.songs.extra.TO_PATH");
						currentCache.setItemDownloaded(key, true);
						currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						boolean hasAutoplay = intent.getBooleanExtra("com.melrorio.songs.extra.AUTOPLAY", false);
						if (hasAutoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrorio.songs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException x) {}
							}
						}
						// Decided before the key is removed, because isPendingDownload would be
						// false afterwards. Example: a download queued by startDownload releases
						// the foreground count once, while one for another cache that was never
						// marked pending leaves the count alone.
						boolean releaseStartForeground = forCurrentCache || isPendingDownload(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (releaseStartForeground) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								// The save is started before leaving the foreground, once no
								// download is still counted.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache, the finished download is handed to AudioCacheUpdater with
					// the original extras plus the cache name, key and path; its SAVED, CANCELLED
					// or ERROR reply reaches AudioCacheUpdaterReceiver. When the current map also
					// holds the key, both the current map and this update are applied.
					if (!forCurrentCache) {
						String path = intent.getStringExtra("com.melrorio.songs.extra.TO_PATH");
						if ((fileName != null) && (!fileName.isEmpty()) &&
							(key != null) && (!key.isEmpty()) &&
							(path != null) && (!path.isEmpty())) {
							Intent updateIntent = new Intent("com.melrorio.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.melrorio.songs.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.melrorio.songs.extra.KEY", key);
							updateIntent.putExtra("com.melrorio.songs.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.melrorio.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && ((forCurrentCache) || (currentCache.containsItem(key)))) {
					long progress = intent.getLongExtra("com.melrorio.songs.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.melrorio.songs.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.melrorio.songs.extra.TO_PATH");
					if (path != null) {
						// Only the file name after the last slash, or after the last backslash if
						// there is no slash, is shown. For example, "/music/cache/track.mp3" shows
						// "track.mp3".
						int slash_pos = path.lastIndexOf('/');
						if (slash_pos < 0) slash_pos = path.lastIndexOf('\\');
						if (slash_pos >= 0) {
							path = path.substring(slash_pos + 1);
						}
					}
					else {
						path = "";
					}
					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Uses the same notification id as startForeground, so each progress update
					// replaces the shown notification rather than posting a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.melrorio.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if ((forCurrentCache) || (currentCache.containsItem(key))) {
						currentCache.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);
						// Releases the count only for downloads this service accounts for, as in
						// the DOWNLOADED case.
						if ((forCurrentCache) || (isPendingDownload(key))) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.melrorio.songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if ((forCurrentCache) || (currentCache.containsItem(key))) {
						currentCache.setItemStatus(key, CacheItem.CacheStatus.ERROR);
						String error_message = intent.getStringExtra("com.melrorio.songs.extra.ERROR_MESSAGE");
						// The downloader's message is passed on when present; otherwise a generic
						// error without a message is sent.
						if ((error_message != null) && (error_message.length() > 0)) {
					    	Intent broadcast_intent = new Intent();
					    	broadcast_intent.setAction("com.melrorio.songs.AudioCache.broadcast.ERROR");
					    	broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra("com.melrorio.songs.extra.ERROR_MESSAGE", error_message);
							broadcast_intent.putExtra("com.melrorio.songs.extra.FILE", key);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
						else {
							broadcastError();
						}
						if ((forCurrentCache) || (isPendingDownload(key))) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheUpdater for downloads that finished for a cache other than
	 * the current one. SAVED fires autoplay and broadcasts DOWNLOADED in every case. Each reply
	 * releases the foreground count only when the key is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrorio.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.melrorio.songs.extra.KEY");
				if ((file != null) && (file.length() > 0)) {
					String path = intent.getStringExtra("com.melrorio.songs.extra.PATH");
					boolean hasAutoplay = intent.getBooleanExtra("com.melrorio.songs.extra.AUTOPLAY", false);
					if (hasAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrorio.songs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException x) {}
						}
					}
					
					if (isPendingDownload(file)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(file);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(file, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(file, path);
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.melrorio.songs.extra.KEY");
				if ((file != null) && (file.length() > 0)) {
					if (isPendingDownload(file)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(file);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.melrorio.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.melrorio.songs.extra.KEY");
				if ((file != null) && (file.length() > 0)) {
					if (isPendingDownload(file)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(file);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					
					}
				}
			}
		}
	}
	
    /**
     * Sets up the broadcast manager first, because every step that sends or registers needs it.
     * The notification channel follows on Android O and later, then the current map and the four
     * receivers.
     */
    @Override
	public void onCreate() {
		super.onCreate();
				
	    broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		
    	// The map is replaced when it is missing or when it is the static EMPTY instance, so items
    	// are never written into that instance.
    	if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    	}
		currentCache.statusListener = statusListener;
		// The null check keeps a receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter receiver_filter = new IntentFilter("com.melrorio.songs.FileDownloader.broadcast.DOWNLOADED");
			receiver_filter.addAction("com.melrorio.songs.FileDownloader.broadcast.DOWNLOADING");
		    receiver_filter.addAction("com.melrorio.songs.FileDownloader.broadcast.PROGRESS");
	    	receiver_filter.addAction("com.melrorio.songs.FileDownloader.broadcast.CANCELLED");
	    	receiver_filter.addAction("com.melrorio.songs.FileDownloader.broadcast.ERROR");
		    receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null) {
		    	broadcastManager.registerReceiver(downloaderReceiver, receiver_filter);
		    }
		}

		if (saverReceiver == null) {
			IntentFilter receiver_filter = new IntentFilter("com.melrorio.songs.AudioCacheSaver.broadcast.SAVED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheSaver.broadcast.CANCELLED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheSaver.broadcast.ERROR");
		    receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
		    	broadcastManager.registerReceiver(saverReceiver, receiver_filter);
		    	// The saving name starts empty so that no stale name blocks the first save; the
		    	// loading name is reset the same way below.
		    	savingFileName = "";
		    }
		}
		
		if (loaderReceiver == null) {
			IntentFilter receiver_filter = new IntentFilter("com.melrorio.songs.AudioCacheLoader.broadcast.LOADED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheLoader.broadcast.CANCELLED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheLoader.broadcast.ERROR");
		    receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver();
		    if (loaderReceiver != null) {
		    	broadcastManager.registerReceiver(loaderReceiver, receiver_filter);
		    	loadingFileName = "";
		    }
		}
		
		if (updaterReceiver == null) {
			IntentFilter receiver_filter = new IntentFilter("com.melrorio.songs.AudioCacheUpdater.broadcast.SAVED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheUpdater.broadcast.CANCELLED");
		    receiver_filter.addAction("com.melrorio.songs.AudioCacheUpdater.broadcast.ERROR");
		    receiver_filter.addCategory(Intent.CATEGORY_DEFAULT);
		    updaterReceiver = new AudioCacheUpdaterReceiver();
		    if (updaterReceiver != null) {
		    	broadcastManager.registerReceiver(updaterReceiver, receiver_filter);
		    }
		}
	}
	
    /**
     * Unregisters the receivers, clearing the saving and loading names, before a final
     * saveIfChanged. With savingFileName empty, that save cannot be refused as a duplicate, and
     * its result is no longer received here. The map's listeners are then cleared so it stops
     * calling into this instance, and currentCache becomes null, which turns the delegating
     * methods into no-ops.
     */
    @Override
	public void onDestroy() {
    	if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFileName = "";
    	}
		if (loaderReceiver != null) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFileName = "";
    	}
    	if (updaterReceiver != null) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
		saveIfChanged();
		if (currentCache != null) {
	    	currentCache.statusListener = null;
	    	currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();													
    }
    
    @Override
    public void onLowMemory() {
		super.onLowMemory();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentCacheName when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED
     * saves only when hasUnsavedChanges is true. DOWNLOAD maps OVERWRITE to the force flag of
     * startDownload.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
    	String action = intent.getAction();
		if (action.equals("com.melrorio.songs.AudioCache.action.START")) {
		
		}
		else if (action.equals("com.melrorio.songs.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0)) &&
				(currentCacheName != null) && (currentCacheName.length() > 0)) {
				fileName = currentCacheName;
			}
			boolean only_if_changed = intent.getBooleanExtra("com.melrorio.songs.extra.ONLY_IF_CHANGED", false);
			if ((!only_if_changed) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.melrorio.songs.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.melrorio.songs.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0)) &&
				(currentCacheName != null) && (currentCacheName.length() > 0)) {
				fileName = currentCacheName;
			}
			startLoading(fileName);
		}
		else if (action.equals("com.melrorio.songs.AudioCache.action.SET_ITEM")) {
		
		}
		else if (action.equals("com.melrorio.songs.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.melrorio.songs.extra.OVERWRITE", false);
			boolean hasAutoplay = intent.getBooleanExtra("com.melrorio.songs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrorio.songs.extra.AUTOPLAY_INTENT");
			startDownload(key, force, hasAutoplay, autoplayIntent);
		}
		else if (action.equals("com.melrorio.songs.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.melrorio.songs.extra.FROM_URI");
			deleteCache(key);
		}
		// START_NOT_STICKY: Android does not restart the service by itself after killing it.
		return Service.START_NOT_STICKY;
    }
}
