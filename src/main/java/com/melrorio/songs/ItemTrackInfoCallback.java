package com.melrorio.songs;

final class ItemTrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1584440242_b164b2299e outer;

	ItemTrackInfoCallback (Audioplayer_1584440242_b164b2299e audioplayer_1584440242_b164b2299e,
			AudioItem audioitem) {
		outer = audioplayer_1584440242_b164b2299e;
		item = audioitem;
	}

	/**
	 * A null trackInfo still shows the dialog, with artist, album and genre blank. The title and
	 * location always come from the item, and the comment is always cleared.
	 */
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1584440242_b164b2299e.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1584440242_b164b2299e.access$5100(outer);
		outer.infoDialogShown = true;
		Audioplayer_1584440242_b164b2299e.access$5500(outer);
		outer.showDialog(2);
	}
}
