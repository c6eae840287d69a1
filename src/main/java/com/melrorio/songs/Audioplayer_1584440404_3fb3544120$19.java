/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 * It keeps only the activity, not a track.
 */
package com.melrorio.songs;

import android.widget.Toast;

final class Audioplayer_1584440404_3fb3544120$19
	implements Runnable
{
	final AudioplayerActivity audioplayer;

	Audioplayer_1584440404_3fb3544120$19(AudioplayerActivity audioplayer)
	{
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
