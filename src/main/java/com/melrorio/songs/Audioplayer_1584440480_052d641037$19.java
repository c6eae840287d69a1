/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, for use when no
 * track info can be retrieved.
 */
package com.melrorio.songs;

import android.widget.Toast;

final class Audioplayer_1584440480_052d641037$19
    implements Runnable
{
    final AudioplayerActivity activity;

    Audioplayer_1584440480_052d641037$19(AudioplayerActivity audioplayer)
    {
        this.activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
