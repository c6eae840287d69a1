package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$16 implements TrackListLoader.LoadListener
{
	final Audioplayer_1584440404_3fb3544120 this$0;
	final AudioItem val$track;
	Audioplayer_1584440404_3fb3544120$16(Audioplayer_1584440404_3fb3544120 audioplayer, AudioItem item)
	{
		super();
		this$0 = audioplayer;
		val$track = item;
	}

	@Override
	public final void onTrackListLoaded(LoadResult result)
	{
		// Passes the result with the track captured at construction to the outer player.
		Audioplayer_1584440404_3fb3544120.access$3300(this$0, val$track, result);
	}

	@Override
	public final void onLoadFailed(String s, int i)
	{
		// Only codes -3 and -1 store the message; any other failure code is dropped.
		if (i == -3 || i == -1)
			this$0.loadErrorMessage = s;
	}
}
