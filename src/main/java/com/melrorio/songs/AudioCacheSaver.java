package com.melrorio.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.melrorio.songs.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must show itself in the foreground, on the
	 * channel that AudioCacheService makes.
	 */
	static void showForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	static void writeFile(Context context, String fileName, AudioCacheMap cache) throws IOException {
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			cache.write(out);
		}
		finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache != null) {
			try {
				writeFile(this, fileName, cache);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.melrorio.songs.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
