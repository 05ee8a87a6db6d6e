/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448542ErrorRunnable implements Runnable {
	final Audio448542 owner;
	
	Audio448542ErrorRunnable(Audio448542 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
