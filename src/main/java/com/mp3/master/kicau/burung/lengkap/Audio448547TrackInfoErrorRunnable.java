package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448547TrackInfoErrorRunnable implements Runnable {
    final Audio448547 this$0;

    Audio448547TrackInfoErrorRunnable(Audio448547 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
