package com.melrorio.songs;

/**
 * Passes the load result for one item back to the activity.
 */
final class Audioplayer_1584440480_052d641037$16 implements LoadTask.LoadListener
{
    final Audioplayer_1584440480_052d641037 activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$16(Audioplayer_1584440480_052d641037 audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        Audioplayer_1584440480_052d641037.access$3300(activity, item, loadResult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 update loadMessage. Every other status code is ignored.
        if (i == -3 || i == -1)
        {
            activity.loadMessage = s;
        }
    }
}
