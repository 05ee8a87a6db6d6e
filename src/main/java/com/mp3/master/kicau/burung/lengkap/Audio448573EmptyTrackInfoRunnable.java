package com.mp3.master.kicau.burung.lengkap;

/** Shows the track information dialog with only the item's title and description.
 * 
 */
final class Audio448573EmptyTrackInfoRunnable implements Runnable {

	final Audio448573 this$0;
	final AudioItem xVal$item;

	Audio448573EmptyTrackInfoRunnable(final Audio448573 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.xVal$item = item;
	}


	/** Removes the progress dialog and shows the track information dialog.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3 /* progress dialog id */);
		this$0.clearTrackInfoCallback();
		this$0.acquireTrackInfoDialogLock();
		this$0.trackInfoTitle = this.xVal$item.title;
		// Fields are cleared so values from a previously shown track do not appear alongside this
		// item's title and description.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.xVal$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2 /* track info dialog id */);
	}
}
