/*
 * Runs when a track-information lookup for one item finishes. It closes the activity's progress
 * dialog and detaches itself as the activity's pending callback. It then copies the item's title
 * and description, plus any artist, album and year that were found, into the activity's track-info
 * fields. The fields must be filled, and prepareTrackInfoDialog called, before showDialog.
 */
package com.mp3.master.kicau.burung.lengkap;

/** Shows the track information dialog once the track information has been retrieved.
 * 
 */
final class Audio448573TrackInfoCallback implements TrackInfoCallback {

	final Audio448573 activity;
	final AudioItem item;

	Audio448573TrackInfoCallback(final Audio448573 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	/** Removes the progress dialog and shows the track information, using empty
	 * values where no track information was found.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3 /* progress dialog id */);
		activity.clearTrackInfoCallback();
		// The title comes from the requested item, not from the lookup, so it is shown even when
		// nothing was found.
		activity.trackInfoTitle = this.item.title;
		if(trackInfo != null){
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Cleared rather than left as is, so values from a previously shown track are not
			// displayed.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not track information was found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.acquireTrackInfoDialogLock();
		// All fields are set before the dialog is shown.
		activity.showDialog(2 /* track info dialog id */);
	}
}
