package com.melrorio.songs;

/**
 * Shows the same result as TrackInfoListener with no track info. Here removeVideo runs before
 * the fields are filled, not after.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioplayerActivity owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setTrackInfo();
		owner.removeVideo();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.setTrackDuration();
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
