/*
 * Ends a failed lookup on Audio448541: it removes dialog 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448541TrackInfoErrorRunnable implements Runnable {
  final Audio448541 activity;

  Audio448541TrackInfoErrorRunnable(Audio448541 audio448541) { this.activity = audio448541; }

  @Override
  public void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
