package com.melrorio.songs;

final class ShowItemRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1584440242_b164b2299e outer;

	ShowItemRunnable (Audioplayer_1584440242_b164b2299e audioplayer_1584440242_b164b2299e,
		AudioItem audioitem) {
			outer = audioplayer_1584440242_b164b2299e;
			item = audioitem;
	}

	/**
	 * shows the track info dialog for the item, without further track details
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1584440242_b164b2299e.access$5300(outer);
		Audioplayer_1584440242_b164b2299e.access$5500(outer);
		// Sets the same fields as ItemTrackInfoCallback does for null track info, so both paths
		// open the dialog with matching content.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1584440242_b164b2299e.access$5100(outer);
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}
}
