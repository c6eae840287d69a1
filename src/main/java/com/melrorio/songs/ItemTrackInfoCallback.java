package com.melrorio.songs;

final class ItemTrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final AudioplayerActivity outer;

	ItemTrackInfoCallback (AudioplayerActivity audioplayer,
			AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	/**
	 * A null trackInfo still shows the dialog, with artist, album and year blank. The title and
	 * location always come from the item, and the comment is always cleared.
	 */
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.setTrackInfo();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.setTrackDuration();
		outer.infoShown = true;
		outer.removeVideo();
		outer.showDialog(2);
	}
}
