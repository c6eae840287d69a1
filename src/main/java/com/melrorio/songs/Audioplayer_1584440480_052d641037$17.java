package com.melrorio.songs;

/**
 * Fills the track info fields for the item and then shows dialog 2.
 */
final class Audioplayer_1584440480_052d641037$17 implements TrackInfoCallback
{
    final Audioplayer_1584440480_052d641037 activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$17(Audioplayer_1584440480_052d641037 audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1584440480_052d641037.access$5300(activity);
        activity.infoPath = item.path;
        // A null trackInfo gives empty strings, so the fields never hold null.
        if (trackInfo != null)
        {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The comment is always cleared. The description comes from the item, not from trackInfo.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1584440480_052d641037.access$5100(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1584440480_052d641037.access$5500(activity);
        activity.showDialog(2);
    }
}
