package com.mp3.master.kicau.burung.lengkap;

/** Shows the track information dialog once the track information has been retrieved.
 * 
 */
final class Audio448573TrackInfoCallback implements TrackInfoCallback {

	final Audio448573 this$0;
	final AudioItem xVal$item;

	Audio448573TrackInfoCallback(final Audio448573 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.xVal$item = item;
	}


	/** Removes the progress dialog and shows the track information, using empty
	 * values where no track information was found.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3 /* progress dialog id */);
		this$0.clearTrackInfoCallback();
		this$0.trackInfoTitle = this.xVal$item.title;
		if(trackInfo != null){
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// Cleared rather than left as is, so values from a previously shown track are not
			// displayed.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not track information was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.xVal$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.acquireTrackInfoDialogLock();
		// All fields are set before the dialog is shown.
		this$0.showDialog(2 /* track info dialog id */);
	}
}
