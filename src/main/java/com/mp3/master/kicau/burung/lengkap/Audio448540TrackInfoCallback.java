/*
 * Receives the tag lookup result for one AudioItem and moves it into Audio448540's track info
 * fields, with the title and description always taken from the item. It then replaces dialog 3
 * with dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448540TrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio448540 activity;

  Audio448540TrackInfoCallback(Audio448540 audio448540, AudioItem audioItem) { this.activity = audio448540; this.item = audioItem; }

  /**
   * Fills the track info fields from the lookup, using empty strings when it returned null.
   * Shoutcast is always blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoCallback();

    this.activity.trackTitle = this.item.title;
    // A non-null TrackInfo's artist, album and year are copied as they are, without the
    // empty-string fallback used for a null result.
    if (trackInfo != null) {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;

    // All fields are assigned before prepareTrackInfoDialog runs and before dialog 2 is shown.
    this.activity.prepareTrackInfoDialog();

    this.activity.showingTrackInfo = true;

    // Unlike the empty-info runnable, this path takes the lock last, after showingTrackInfo is set
    // and just before showDialog.
    this.activity.acquireTrackInfoDialogLock();

    this.activity.showDialog(2);
  }

}
