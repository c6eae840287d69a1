/*
 * Shows the activity's track-info dialog for one item that has no track details: the artist,
 * album, year and comment fields are blanked, and the title and location are filled from the item.
 */
package com.melrorio.songs;

final class ShowItemRunnable implements Runnable
{
	final AudioItem item;
	final AudioplayerActivity outer;

	ShowItemRunnable (AudioplayerActivity audioplayer,
		AudioItem audioitem) {
			outer = audioplayer;
			item = audioitem;
	}

	/**
	 * shows the track info dialog for the item, without further track details
	 */
	@Override
	public final void run() {
		// These are the same steps as ItemTrackInfoCallback with a null trackInfo, except that the
		// video is removed before the fields are set.
		outer.removeDialog(3);
		outer.setTrackInfo();
		outer.removeVideo();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.setTrackDuration();
		outer.infoShown = true;
		outer.showDialog(2);
	}
}
