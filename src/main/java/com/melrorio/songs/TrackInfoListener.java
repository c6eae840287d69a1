package com.melrorio.songs;

/**
 * Fills the owner's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback {

	final Audioplayer_1584440323_69eb71a88a owner;
	final AudioItem item;

	TrackInfoListener(final Audioplayer_1584440323_69eb71a88a owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1584440323_69eb71a88a.clearTrackState(owner);
		owner.infoTitle = item.title;
		// Null track info still opens the dialog, with artist, album and genre left blank.
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		Audioplayer_1584440323_69eb71a88a.refreshTrackFields(owner);
		// trackInfoReady is raised only after the fields are filled and refreshed.
		owner.trackInfoReady = true;
		Audioplayer_1584440323_69eb71a88a.resetPlayback(owner);
		owner.showDialog(2);
	}
}
