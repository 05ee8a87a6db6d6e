/*
 * Shows track info for one Audio448541 item using only the item itself: title and description come
 * from the AudioItem. Artist, album, year and shoutcast text are reset to empty strings so nothing
 * from an earlier track is shown. Dialog 3 is removed before dialog 2 opens.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448541EmptyTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio448541 activity;

  Audio448541EmptyTrackInfoRunnable(Audio448541 audio448541, AudioItem audioItem) { this.activity = audio448541; this.item = audioItem; }

  /**
   * Shows dialog 2 with only the title and description. Here the lock is taken before the fields
   * are filled.
   */
  @Override
  public void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoCallback();
    this.activity.acquireTrackInfoDialogLock();

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.prepareTrackInfoDialog();

    this.activity.showingTrackInfo = true;

    this.activity.showDialog(2);
  }

}
