/*
 * Once track info arrives, fills the activity's info fields for the item and shows dialog 2 in
 * place of dialog 3. A null trackInfo blanks year, artist and album instead of failing, so the
 * dialog still shows the title, location and duration.
 */
package com.melrorio.songs;

final class Audioplayer_1584440480_052d641037$17 implements TrackInfoCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1584440480_052d641037$17(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        this.activity = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.setTrackInfo();
        activity.infoTitle = item.title;
        if (trackInfo != null)
        {
            activity.infoYear = trackInfo.year;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else
        {
            activity.infoYear = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The comment is always cleared. The location comes from the item, not from trackInfo.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.setTrackDuration();
        activity.infoShown = true;
        activity.removeVideo();
        activity.showDialog(2);
    }
}
