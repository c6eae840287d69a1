/*
 * Handles one request at a time on the IntentService worker thread. readFile is also used by
 * AudioCacheUpdater. The broadcast's action is the fixed prefix plus the result word, such as the
 * prefix ending in "LOADED".
 */
package com.melrorio.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a map, registers it with AudioCacheService under that
 * name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.melrorio.songs.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The stream is closed even when AudioCacheMap.read throws, and the exception still reaches
	 * the caller.
	 */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			return AudioCacheMap.read(in);
		}
		finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// Stays ERROR when an IOException other than a missing file is caught below.
		String result = "ERROR";
		try {
			// registerCache runs only after readFile returns, so a failed read registers nothing.
			AudioCacheService.registerCache(fileName, readFile(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			// This catch comes before the IOException one because FileNotFoundException is a
			// subclass of IOException.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.melrorio.songs.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		// The request's flag is echoed, and it is false when the request lacked it.
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
