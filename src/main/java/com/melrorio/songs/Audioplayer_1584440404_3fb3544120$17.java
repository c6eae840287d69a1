package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$17 implements TrackInfoCallback
{
	final Audioplayer_1584440404_3fb3544120 this$0;
	final AudioItem val$track;

	Audioplayer_1584440404_3fb3544120$17(Audioplayer_1584440404_3fb3544120 audioplayer, AudioItem item)
	{
		super();
		this$0 = audioplayer;
		val$track = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1584440404_3fb3544120.access$5300(this$0);
		this$0.infoTitle = val$track.title;
		// A null result leaves artist, album and genre empty, so the dialog still shows title and
		// URL.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$track.url;
		Audioplayer_1584440404_3fb3544120.access$5100(this$0);
		this$0.trackInfoRequested = true;
		// Here access$5500 runs after the info fields and trackInfoRequested are set; the Runnable
		// variant calls it before.
		Audioplayer_1584440404_3fb3544120.access$5500(this$0);
		this$0.showDialog(2);
	}
}
