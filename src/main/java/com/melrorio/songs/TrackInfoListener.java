package com.melrorio.songs;

/**
 * Fills the owner's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback {

	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoListener(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.setTrackInfo();
		owner.infoTitle = item.title;
		// Null track info still opens the dialog, with artist, album and year left blank.
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		owner.setTrackDuration();
		// infoShown is raised only after the fields are filled and refreshed.
		owner.infoShown = true;
		owner.removeVideo();
		owner.showDialog(2);
	}
}
