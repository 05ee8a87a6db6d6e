/*
 * Ends a failed track info lookup on Audio448540: it removes dialog 3 and shows a long toast, and
 * changes no fields or flags.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.widget.Toast;

final class Audio448540TrackInfoErrorRunnable implements Runnable {
  final Audio448540 activity;

  Audio448540TrackInfoErrorRunnable(Audio448540 audio448540) { this.activity = audio448540; }

  @Override
  public void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
