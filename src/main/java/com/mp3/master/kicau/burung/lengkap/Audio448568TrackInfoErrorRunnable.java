/*
 * Runnable that handles a failed track info lookup for the activity by showing a long toast with
 * the unable_to_get_track_info message; no info dialog follows.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448568TrackInfoErrorRunnable
    implements Runnable
{

    Audio448568TrackInfoErrorRunnable(Audio448568 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio448568 audio;
}
