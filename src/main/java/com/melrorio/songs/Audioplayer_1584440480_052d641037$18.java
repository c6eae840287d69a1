package com.melrorio.songs;

/**
 * Shows dialog 2 for the item with empty year, artist and album. Unlike the callback version,
 * removeVideo runs before the fields are filled.
 */
final class Audioplayer_1584440480_052d641037$18
    implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$18(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.setTrackInfo();
        activity.removeVideo();
        activity.infoTitle = item.title;
        activity.infoYear = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.setTrackDuration();
        activity.infoShown = true;
        activity.showDialog(2);
    }
}
