package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$17 implements TrackInfoCallback
{
	final AudioplayerActivity audioplayer;
	final AudioItem track;

	Audioplayer_1584440404_3fb3544120$17(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audioplayer.removeDialog(3);
		audioplayer.setTrackInfo();
		audioplayer.infoTitle = track.title;
		// A null result leaves artist, album and year empty, so the dialog still shows title and
		// location.
		if (trackinfo != null)
		{
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoLocation = track.location;
		audioplayer.setTrackDuration();
		audioplayer.infoShown = true;
		// Here removeVideo runs after the info fields and infoShown are set; the Runnable
		// variant calls it before.
		audioplayer.removeVideo();
		audioplayer.showDialog(2);
	}
}
