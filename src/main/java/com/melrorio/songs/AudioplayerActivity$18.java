/*
 * Runnable that fills the player activity's track-info fields for one AudioItem without any
 * resolved metadata: title and location come from the item, every other text field becomes an
 * empty string, and dialog 3 is replaced by dialog 2.
 */
package com.melrorio.songs;

    final class AudioplayerActivity$18
        implements Runnable
    {

        @Override
        public final void run()
        {
            audioplayer.removeDialog(3);
            audioplayer.setTrackInfo();
            audioplayer.removeVideo();
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment = "";
            audioplayer.infoLocation = item.location;
            audioplayer.setTrackDuration();
            audioplayer.infoShown = true;
            audioplayer.showDialog(2);
        }
		
		AudioplayerActivity audioplayer;
		AudioItem item;
		
        AudioplayerActivity$18 (AudioplayerActivity main, AudioItem item)
        {
        	super();
        	audioplayer = main;
        	this.item = item;
        }
    }
