/*
 * Posted when the progress dialog is prepared with no item to look up. It closes that dialog and
 * shows a long error toast.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448545TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio448545 activity;

    Audio448545TrackInfoErrorRunnable(Audio448545 audio448545)
    {
        activity = audio448545;
    }
}
