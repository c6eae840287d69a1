package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$18
	implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$track;

	Audioplayer_1584440404_3fb3544120$18(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this$0 = audioplayer;
		val$track = item;
	}

	@Override
	public final void run()
	{
		// Fills only title and location, with the other fields empty, matching the null-info case of
		// the callback variant.
		this$0.removeDialog(3);
		this$0.setTrackInfo();
		this$0.removeVideo();
		this$0.infoTitle = val$track.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$track.location;
		this$0.setTrackDuration();
		this$0.infoShown = true;
		this$0.showDialog(2);
	}
}
