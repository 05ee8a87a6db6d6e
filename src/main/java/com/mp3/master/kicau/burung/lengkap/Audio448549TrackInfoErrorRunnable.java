/*
 * Runnable bound to one activity that ends a failed track info lookup: dialog 3 is removed before
 * the toast with the unable_to_get_track_info text appears.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio448549TrackInfoErrorRunnable
  implements Runnable
{
  final Audio448549 activity;
  
  Audio448549TrackInfoErrorRunnable(Audio448549 audio448549)
  {
    activity = audio448549;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
