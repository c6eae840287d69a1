package com.melrorio.songs;

/**
 * Shows the info dialog with the title and description only; artist, album, genre and comment are
 * cleared to empty strings.
 */
final class Audioplayer_1584440163_bed4adb531$18 implements Runnable {
    final Audioplayer_1584440163_bed4adb531 outer;
    final AudioItem item;
    
    Audioplayer_1584440163_bed4adb531$18(final Audioplayer_1584440163_bed4adb531 this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1584440163_bed4adb531.access$5300(this.outer);
        Audioplayer_1584440163_bed4adb531.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1584440163_bed4adb531.access$5100(this.outer);
        // Set after every field is assigned so the dialog reads a complete set.
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
