/*
 * Fills Audio448540's track info fields from the AudioItem alone, taking the title and description
 * from the item. Artist, album, year and shoutcast text are set to empty strings so no earlier
 * track's values remain. Dialog 3 is removed before dialog 2 is shown.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448540EmptyTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio448540 activity;

  Audio448540EmptyTrackInfoRunnable(Audio448540 audio448540, AudioItem audioItem) { this.activity = audio448540; this.item = audioItem; }

  /**
   * Shows dialog 2 with only the title and description. Here the lock is taken before the fields
   * are filled.
   */
  @Override
  public void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoCallback();
    this.activity.acquireTrackInfoDialogLock();

    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;

    this.activity.prepareTrackInfoDialog();

    this.activity.showingTrackInfo = true;

    this.activity.showDialog(2);
  }

}
