package com.melrorio.songs;

final class Audioplayer_1584440404_3fb3544120$18
	implements Runnable
{
	final Audioplayer_1584440404_3fb3544120 this$0;
	final AudioItem val$track;

	Audioplayer_1584440404_3fb3544120$18(Audioplayer_1584440404_3fb3544120 audioplayer, AudioItem item)
	{
		super();
		this$0 = audioplayer;
		val$track = item;
	}

	@Override
	public final void run()
	{
		// Fills only title and URL, with the other fields empty, matching the null-info case of
		// the callback variant.
		this$0.removeDialog(3);
		Audioplayer_1584440404_3fb3544120.access$5300(this$0);
		Audioplayer_1584440404_3fb3544120.access$5500(this$0);
		this$0.infoTitle = val$track.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$track.url;
		Audioplayer_1584440404_3fb3544120.access$5100(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(2);
	}
}
