package com.melrorio.songs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Finds, off the main thread, what the player plays for an item, and answers on the main thread.
 */
public class StreamInfoLoader implements Runnable {
	public interface LoadListener {
		/** @param streamInfo {@code null} when the item can't be played. */
		void onLoaded(StreamInfo streamInfo);

		void onError(String message, int code);
	}

	/** The item's location is no URL. */
	static final int ERROR_INVALID_LOCATION = -1;
	/** The item wasn't downloaded, and there's no network to stream it. */
	static final int ERROR_NO_NETWORK = -3;

	private final Context context;
	private final AudioCacheApi cache;
	private final AudioItem item;
	private final LoadListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** @param cache {@code null} while the audio cache isn't bound. */
	public StreamInfoLoader(Context context, AudioCacheApi cache, AudioItem item, LoadListener listener) {
		this.context = context;
		this.cache = cache;
		this.item = item;
		this.listener = listener;
	}

	public void load() {
		new Thread(this, "StreamInfoLoader").start();
	}

	@Override
	public void run() {
		String location = item.location;
		StreamInfo streamInfo = null;
		if (!URLUtil.isValidUrl(location)) {
			error(context.getString(R.string.invalid_location, location), ERROR_INVALID_LOCATION);
		}
		else if (cache != null && cache.isCached(location) && new File(cache.getFilePath(location)).exists()) {
			streamInfo = new StreamInfo(cache.getFilePath(location));
		}
		else if (!NetworkUtils.isAvailable()) {
			error(context.getString(R.string.no_network), ERROR_NO_NETWORK);
		}
		else {
			streamInfo = new StreamInfo(location);
		}
		final StreamInfo loaded = streamInfo;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoaded(loaded);
			}
		});
	}

	private void error(final String message, final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(message, code);
			}
		});
	}
}
