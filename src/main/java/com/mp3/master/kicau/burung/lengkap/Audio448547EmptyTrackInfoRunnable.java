/*
 * Builds a Runnable that removes dialog 3, detaches the track info callback and takes the dialog
 * lock before writing the item's title and description into the activity's track info fields.
 */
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
        // metadata is looked up here.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoCallback();
        this.activity.acquireTrackInfoDialogLock();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs only after all six fields are assigned, so every field it may read already holds
        // this item's values.
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
