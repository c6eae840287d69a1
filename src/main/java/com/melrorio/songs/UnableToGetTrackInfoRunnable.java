package com.melrorio.songs;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final AudioplayerActivity outer;

	UnableToGetTrackInfoRunnable (AudioplayerActivity audioplayer) {
		outer = audioplayer;
	}

	/**
	 * displays a toast indicating "unable to get track info"
	 */
	@Override
	public final void run() {
		// Closes the same dialog as the track-info paths, then shows a long toast instead of the
		// info dialog.
		outer.removeDialog(3);
		Toast.makeText (
			outer, 
				R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
	}

}
