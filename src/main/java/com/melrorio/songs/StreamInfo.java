package com.melrorio.songs;

/**
 * What the player plays for an item: its downloaded file, or else its location.
 */
public class StreamInfo {
	public final String uri;

	public StreamInfo(String uri) {
		this.uri = uri;
	}
}
