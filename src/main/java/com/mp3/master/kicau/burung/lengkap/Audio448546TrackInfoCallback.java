/*
 * Receives fetched track info and shows it: it removes dialog 3 and clears the callback, then
 * fills the owner's fields from the item and the result. Finally it marks the dialog as showing,
 * takes the lock and shows dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448546TrackInfoCallback implements TrackInfoCallback {

    final Audio448546 owner;
    final AudioItem item;

    Audio448546TrackInfoCallback(Audio448546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoCallback();
        owner.trackInfoTitle = item.title;
        // A null result gives blank artist, album and year, the same fields the empty-info
        // runnable leaves blank.
        if (trackInfo != null) {
            owner.trackInfoArtist =
                    trackInfo.artist;
            owner.trackInfoAlbum =
                    trackInfo.album;
            owner.trackInfoYear =
                    trackInfo.year;
        } else {
            owner.trackInfoArtist =
                    "";
            owner.trackInfoAlbum =
                    "";
            owner.trackInfoYear =
                    "";
        }
        // Shoutcast stays blank on this path whatever the result holds.
        owner.trackInfoShoutcast =
                "";
        owner.trackInfoDescription =
                item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.acquireTrackInfoDialogLock();
        owner.showDialog(2);
    }
}
