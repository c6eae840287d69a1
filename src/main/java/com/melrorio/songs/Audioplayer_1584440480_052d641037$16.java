/*
 * Passes a loaded stream info on to the activity for the given item. On failure it records the
 * message in the activity only for no-network and invalid-location errors and ignores all other
 * codes.
 */
package com.melrorio.songs;

final class Audioplayer_1584440480_052d641037$16 implements StreamInfoLoader.LoadListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$16(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult)
    {
        activity.useStreamInfo(item, loadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == StreamInfoLoader.ERROR_NO_NETWORK || code == StreamInfoLoader.ERROR_INVALID_LOCATION)
        {
            activity.streamError = message;
        }
    }
}
