/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, without opening
 * dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448546TrackInfoErrorRunnable implements Runnable {

    final Audio448546 owner;

    Audio448546TrackInfoErrorRunnable(Audio448546 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
