package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio448549TrackInfoErrorRunnable
  implements Runnable
{
  final Audio448549 activity;
  
  Audio448549TrackInfoErrorRunnable(Audio448549 paramAudio448549)
  {
    activity = paramAudio448549;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
