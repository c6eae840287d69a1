/*
 * Runnable that removes dialog 3 from the player activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.melrorio.songs;

import android.widget.Toast;

    final class AudioplayerActivity$19
        implements Runnable
    {

        @Override
        public final void run()
        {
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
		
		AudioplayerActivity audioplayer;
		
        AudioplayerActivity$19 (AudioplayerActivity audioplayer)
        {
        	super();
			this.audioplayer = audioplayer;
        }
    }
