package com.melrorio.songs;

/**
 * Shows the info dialog with the title and location only; artist, album, year and comment are
 * cleared to empty strings.
 */
final class Audioplayer_1584440163_bed4adb531$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;
    
    Audioplayer_1584440163_bed4adb531$18(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.setTrackInfo();
        this.outer.removeVideo();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        this.outer.setTrackDuration();
        // Set after every field is assigned so the dialog reads a complete set.
        this.outer.infoShown = true;
        this.outer.showDialog(2);
    }
}
