/*
 * Receives fetched track info and fills the owner's fields from it and from the item, then removes
 * dialog 3, clears the callback and shows dialog 2 under the dialog lock.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448542TrackInfoCallback implements TrackInfoCallback {
	final Audio448542 owner;
	final AudioItem item;
	
	Audio448542TrackInfoCallback(Audio448542 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoCallback();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.trackInfoShowing = true;
		owner.acquireTrackInfoDialogLock();
		owner.showDialog(2);
	}
}
