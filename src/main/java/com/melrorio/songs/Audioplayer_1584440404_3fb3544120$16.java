/*
 * A load listener tied to one activity and one track. A successful stream-info result goes to
 * useStreamInfo with that track. Only no-network and invalid-location errors store their message
 * in streamError; other codes are ignored.
 */
package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$16 implements StreamInfoLoader.LoadListener
{
	final AudioplayerActivity audioplayer;
	final AudioItem track;
	Audioplayer_1584440404_3fb3544120$16(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		track = item;
	}

	@Override
	public final void onLoaded(StreamInfo result)
	{
		audioplayer.useStreamInfo(track, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == StreamInfoLoader.ERROR_NO_NETWORK || code == StreamInfoLoader.ERROR_INVALID_LOCATION)
			audioplayer.streamError = message;
	}
}
