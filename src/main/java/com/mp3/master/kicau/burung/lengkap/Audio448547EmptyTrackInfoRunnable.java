package com.mp3.master.kicau.burung.lengkap;

final class Audio448547EmptyTrackInfoRunnable implements Runnable {
    final Audio448547 this$0;
    final AudioItem item;

    Audio448547EmptyTrackInfoRunnable(Audio448547 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only title and description filled and every other field blank; no
        // metadata is looked up here. The dialog is prepared before the fields are assigned.
        this.this$0.removeDialog(3);
        this.this$0.stopLoadingIndicator();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
