/*
 * Runs when a track-information lookup fails: it closes the activity's progress dialog and shows a
 * long toast saying the information could not be retrieved.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

/** Shows an error message that indicates the track information could not be retrieved
 * 
 */
final class Audio448573TrackInfoErrorRunnable implements Runnable {

	final Audio448573 activity;

	Audio448573TrackInfoErrorRunnable(final Audio448573 activity) {
		this.activity = activity;
	}


	/** Removes the progress dialog and shows the error message.
	 */
	@Override
	public final void run() {
		// Only the progress dialog is closed. Track info fields and showingTrackInfo are left
		// unchanged.
		activity.removeDialog(3 /* progress dialog id */);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
