package com.melrorio.songs;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client runs in the same process.
 */
public class AudioCacheBinder<T> extends Binder {
	private final T service;

	public AudioCacheBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
