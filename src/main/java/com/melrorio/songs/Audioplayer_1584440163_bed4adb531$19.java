/*
 * Closes dialog 3 and then shows a long toast saying the track info could not be fetched.
 */
package com.melrorio.songs;

import android.widget.Toast;

final class Audioplayer_1584440163_bed4adb531$19 implements Runnable {
    final AudioplayerActivity outer;
    
    Audioplayer_1584440163_bed4adb531$19(final AudioplayerActivity audioplayer) {
        this.outer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
