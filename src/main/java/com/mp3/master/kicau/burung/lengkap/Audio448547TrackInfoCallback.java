package com.mp3.master.kicau.burung.lengkap;

final class Audio448547TrackInfoCallback implements TrackInfoCallback {
    final Audio448547 activity;
    final AudioItem item;

    Audio448547TrackInfoCallback(Audio448547 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo leaves artist, album and year empty, while title and description always come
        // from the item. The comment is always blank, and trackInfoReady is set before the dialog
        // is prepared and shown.
        this.activity.removeDialog(3);
        this.activity.stopLoadingIndicator();
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
