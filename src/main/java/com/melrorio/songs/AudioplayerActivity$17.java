/*
 * Fills the player activity's track-info fields for one AudioItem once track info is resolved,
 * then removes dialog 3 and shows dialog 2. Title and location always come from the item, artist,
 * album and year come from the resolved info, and the comment is always cleared.
 */
package com.melrorio.songs;

    final class AudioplayerActivity$17 implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo resolvedTrackInfo)
        {
            audioplayer.removeDialog(3);
            audioplayer.setTrackInfo();
            audioplayer.infoTitle = item.title;
            if (resolvedTrackInfo != null)
            {
                audioplayer.infoArtist = resolvedTrackInfo.artist;
                audioplayer.infoAlbum = resolvedTrackInfo.album;
                audioplayer.infoYear = resolvedTrackInfo.year;
            } else
            {
                // A null result blanks these fields, so values from an earlier track are
                // overwritten.
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoLocation = item.location;
            audioplayer.setTrackDuration();
            audioplayer.infoShown = true;
            audioplayer.removeVideo();
            audioplayer.showDialog(2);
        }
		
		AudioplayerActivity audioplayer;
		
		AudioItem item;
		
        AudioplayerActivity$17 (AudioplayerActivity audioplayer, AudioItem item)
        {
        	super();
			this.audioplayer = audioplayer;
			this.item = item;
        }
    }
