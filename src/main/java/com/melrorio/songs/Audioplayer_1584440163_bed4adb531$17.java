package com.melrorio.songs;

/**
 * Fills every info field before showDialog(2), so no value from an earlier item carries over.
 */
final class Audioplayer_1584440163_bed4adb531$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;
    
    Audioplayer_1584440163_bed4adb531$17(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.setTrackInfo();
        this.outer.infoTitle = this.item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if(trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // Track info has no comment, so it is always cleared.
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        this.outer.setTrackDuration();
        // infoShown is set only after all fields are assigned, just before the dialog is shown.
        this.outer.infoShown = true;
        this.outer.removeVideo();
        this.outer.showDialog(2);
    }
}
