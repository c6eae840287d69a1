package com.melrorio.songs;

/**
 * Shows the same result as TrackInfoListener with no track info. Here resetPlayback runs before
 * the fields are filled, not after.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1584440323_69eb71a88a owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1584440323_69eb71a88a owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1584440323_69eb71a88a.clearTrackState(owner);
		Audioplayer_1584440323_69eb71a88a.resetPlayback(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		Audioplayer_1584440323_69eb71a88a.refreshTrackFields(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
