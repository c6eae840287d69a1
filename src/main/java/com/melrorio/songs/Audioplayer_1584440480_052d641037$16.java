package com.melrorio.songs;

/**
 * Passes the load result for one item back to the activity.
 */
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
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 update streamError. Every other status code is ignored.
        if (i == -3 || i == -1)
        {
            activity.streamError = s;
        }
    }
}
