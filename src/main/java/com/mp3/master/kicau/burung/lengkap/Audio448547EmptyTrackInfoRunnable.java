package com.mp3.master.kicau.burung.lengkap;

final class Audio448547EmptyTrackInfoRunnable implements Runnable {
    final Audio448547 activity;
    final AudioItem item;

    Audio448547EmptyTrackInfoRunnable(Audio448547 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only title and description filled and every other field blank; no
        // metadata is looked up here. The dialog is prepared before the fields are assigned.
        this.activity.removeDialog(3);
        this.activity.stopLoadingIndicator();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
