package com.melrorio.songs;

import android.widget.Toast;

final class Audioplayer_1584440404_3fb3544120$19
	implements Runnable
{
	final AudioplayerActivity this$0;

	Audioplayer_1584440404_3fb3544120$19(AudioplayerActivity audioplayer)
	{
		super();
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
