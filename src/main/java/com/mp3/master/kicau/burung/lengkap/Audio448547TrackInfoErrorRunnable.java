/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448547TrackInfoErrorRunnable implements Runnable {
    final Audio448547 activity;

    Audio448547TrackInfoErrorRunnable(Audio448547 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
