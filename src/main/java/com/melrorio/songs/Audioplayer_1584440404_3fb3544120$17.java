package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$17 implements TrackInfoCallback
{
	final AudioplayerActivity this$0;
	final AudioItem val$track;

	Audioplayer_1584440404_3fb3544120$17(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this$0 = audioplayer;
		val$track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.setTrackInfo();
		this$0.infoTitle = val$track.title;
		// A null result leaves artist, album and year empty, so the dialog still shows title and
		// location.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$track.location;
		this$0.setTrackDuration();
		this$0.infoShown = true;
		// Here removeVideo runs after the info fields and infoShown are set; the Runnable
		// variant calls it before.
		this$0.removeVideo();
		this$0.showDialog(2);
	}
}
