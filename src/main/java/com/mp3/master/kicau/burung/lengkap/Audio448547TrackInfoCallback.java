package com.mp3.master.kicau.burung.lengkap;

final class Audio448547TrackInfoCallback implements TrackInfoCallback {
    final Audio448547 this$0;
    final AudioItem item;

    Audio448547TrackInfoCallback(Audio448547 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo bundle) {
        // A null bundle leaves artist, album and year empty, while title and description always come
        // from the item. The comment is always blank, and trackInfoReady is set before the dialog
        // is prepared and shown.
        this.this$0.removeDialog(3);
        this.this$0.stopLoadingIndicator();
        this.this$0.infoTitle = this.item.title;
        if (bundle != null) {
            this.this$0.infoArtist = bundle.artist;
            this.this$0.infoAlbum = bundle.album;
            this.this$0.infoGenre = bundle.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
