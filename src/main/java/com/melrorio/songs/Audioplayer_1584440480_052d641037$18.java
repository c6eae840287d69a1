package com.melrorio.songs;

/**
 * Shows dialog 2 for the item with empty title, artist and album. Unlike the callback version,
 * access$5500 runs before the fields are filled.
 */
final class Audioplayer_1584440480_052d641037$18
    implements Runnable
{
    final Audioplayer_1584440480_052d641037 activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$18(Audioplayer_1584440480_052d641037 audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1584440480_052d641037.access$5300(activity);
        Audioplayer_1584440480_052d641037.access$5500(activity);
        activity.infoPath = item.path;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1584440480_052d641037.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
