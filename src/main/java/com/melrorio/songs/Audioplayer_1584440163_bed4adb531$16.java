/*
 * Receives stream info loading results for one item. On success it hands the info to the activity
 * for that item; on error it keeps the message only for the no-network or invalid-location codes.
 */
package com.melrorio.songs;

final class Audioplayer_1584440163_bed4adb531$16 implements StreamInfoLoader.LoadListener {
    final AudioplayerActivity outer;
    final AudioItem item;
    
    Audioplayer_1584440163_bed4adb531$16(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        this.outer.useStreamInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Error codes other than these two are ignored, leaving streamError unchanged.
        if (code == StreamInfoLoader.ERROR_NO_NETWORK || code == StreamInfoLoader.ERROR_INVALID_LOCATION) {
            this.outer.streamError = message;
        }
    }
}
