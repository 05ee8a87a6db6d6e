package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448568TrackInfoErrorRunnable
    implements Runnable
{

    Audio448568TrackInfoErrorRunnable(Audio448568 Audio448568)
    {
        audio = Audio448568;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio448568 audio;
}
