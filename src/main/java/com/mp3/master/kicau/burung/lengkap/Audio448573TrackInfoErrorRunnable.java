package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

/** Shows an error message that indicates the track information could not be retrieved
 * 
 */
final class Audio448573TrackInfoErrorRunnable implements Runnable {

	final Audio448573 this$0;

	Audio448573TrackInfoErrorRunnable(final Audio448573 audio) {
		this.this$0 = audio;
	}


	/** Removes the progress dialog and shows the error message.
	 */
	@Override
	public final void run() {
		// Only the progress dialog is closed. Track info fields and showingTrackInfo are left
		// unchanged.
		this$0.removeDialog(3 /* progress dialog id */);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
