/*
 * Runnable bound to one activity and one item that opens the track information dialog without any
 * metadata lookup. All output goes through the activity's shared trackInfo fields.
 * prepareTrackInfoDialog is called only after every one of them is set, and showingTrackInfo is
 * raised before showDialog.
 */
package com.mp3.master.kicau.burung.lengkap;

/** Shows the track information dialog with only the item's title and description.
 * 
 */
final class Audio448573EmptyTrackInfoRunnable implements Runnable {

	final Audio448573 activity;
	final AudioItem item;

	Audio448573EmptyTrackInfoRunnable(final Audio448573 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	/** Removes the progress dialog and shows the track information dialog.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3 /* progress dialog id */);
		activity.clearTrackInfoCallback();
		// The lock is taken before any field is written.
		activity.acquireTrackInfoDialogLock();
		activity.trackInfoTitle = this.item.title;
		// Fields are cleared so values from a previously shown track do not appear alongside this
		// item's title and description.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2 /* track info dialog id */);
	}
}
