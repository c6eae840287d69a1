package com.melrorio.songs;

import android.widget.Toast;

    final class AudioplayerActivity$19
        implements Runnable
    {

        @Override
        public final void run()
        {
            audioplayer.removeDialog(3);
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
        }
		
		AudioplayerActivity audioplayer;
		
        AudioplayerActivity$19 (AudioplayerActivity audioplayer)
        {
        	super();
			this.audioplayer = audioplayer;
        }
    }
