package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448545TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio448545 this$0;

    Audio448545TrackInfoErrorRunnable(Audio448545 audio448545)
    {
        this$0 = audio448545;
    }
}
