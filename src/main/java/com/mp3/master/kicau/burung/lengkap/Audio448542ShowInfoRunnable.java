/*
 * Shows track info built only from the item: it removes dialog 3, clears the pending track-info
 * callback, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448542ShowInfoRunnable implements Runnable {
	final Audio448542 owner;
	final AudioItem item;
	
	Audio448542ShowInfoRunnable(Audio448542 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoCallback();
		owner.acquireTrackInfoDialogLock();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
