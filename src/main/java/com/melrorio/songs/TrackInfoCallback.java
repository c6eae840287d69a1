package com.melrorio.songs;

public interface TrackInfoCallback {
	/** @param trackInfo {@code null} when the track holds no metadata. */
	void onTrackInfo(TrackInfo trackInfo);
}
