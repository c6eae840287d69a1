package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$18
	implements Runnable
{
	final AudioplayerActivity audioplayer;
	final AudioItem track;

	Audioplayer_1584440404_3fb3544120$18(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		track = item;
	}

	@Override
	public final void run()
	{
		// Fills only title and location, with the other fields empty, matching the null-info case of
		// the callback variant.
		audioplayer.removeDialog(3);
		audioplayer.setTrackInfo();
		audioplayer.removeVideo();
		audioplayer.infoTitle = track.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = track.location;
		audioplayer.setTrackDuration();
		audioplayer.infoShown = true;
		audioplayer.showDialog(2);
	}
}
