package com.melrorio.songs;

/**
 * One track of a playlist: a row of the playlist's files, titles, descriptions and track types.
 */
public class AudioItem {
	public final String title;
	public final String description;
	/** Where the track is played from, and its key in the audio cache. */
	public final String location;
	/** The track's type from the track-types array, such as "live" for a live stream. */
	public final String type;

	public AudioItem(String title, String description, String location, String type) {
		this.title = title;
		this.description = description;
		this.location = location;
		this.type = type;
	}
}
