/*
 * Shows the track-info dialog without fetched metadata: it removes dialog 3, clears the pending
 * track-info callback and takes the dialog lock. It then fills the owner's fields with the item's
 * title and description, leaves artist, album, year and shoutcast blank, and shows dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448546EmptyTrackInfoRunnable implements Runnable {

    final Audio448546 owner;
    final AudioItem item;

    Audio448546EmptyTrackInfoRunnable(Audio448546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoCallback();
        // Taken before the fields are filled, unlike the callback, which takes it after marking
        // showingTrackInfo.
        owner.acquireTrackInfoDialogLock();
        owner.trackInfoTitle =
                item.title;
        owner.trackInfoArtist =
                "";
        owner.trackInfoAlbum =
                "";
        owner.trackInfoYear =
                "";
        owner.trackInfoShoutcast =
                "";
        owner.trackInfoDescription =
                item.description;
        owner.prepareTrackInfoDialog();
        // Set before showDialog(2), so the owner already counts the dialog as showing when it is
        // created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
