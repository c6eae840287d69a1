/*
 * Closes dialog 3 on the owner activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.melrorio.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final AudioplayerActivity owner;

	TrackInfoErrorRunnable(final AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
