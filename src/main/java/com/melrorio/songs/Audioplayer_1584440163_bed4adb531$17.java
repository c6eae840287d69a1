package com.melrorio.songs;

/**
 * Fills every info field before showDialog(2), so no value from an earlier item carries over.
 */
final class Audioplayer_1584440163_bed4adb531$17 implements TrackInfoCallback {
    final Audioplayer_1584440163_bed4adb531 outer;
    final AudioItem item;
    
    Audioplayer_1584440163_bed4adb531$17(final Audioplayer_1584440163_bed4adb531 this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1584440163_bed4adb531.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and genre.
        if(trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // Track info has no comment, so it is always cleared.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1584440163_bed4adb531.access$5100(this.outer);
        // infoReady is set only after all fields are assigned, just before the dialog is shown.
        this.outer.infoReady = true;
        Audioplayer_1584440163_bed4adb531.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
