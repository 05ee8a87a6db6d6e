/*
 * Receives looked-up track metadata for one item, writes it into the activity's track info fields
 * and then shows dialog 2. The constructor binds the activity and the item. onTrackInfo is the
 * single entry point and does all the work on the activity's shared fields.
 */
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
        // from the item. The shoutcast text is always blank, and showingTrackInfo is set before the
        // dialog is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoCallback();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // Unlike the empty-info Runnable, this path takes the dialog lock only after all fields
        // are filled and showingTrackInfo is set.
        this.activity.acquireTrackInfoDialogLock();
        this.activity.showDialog(2);
    }
}
