/*
 * Takes the result of a tag lookup for one AudioItem and writes it into Audio448541's trackInfo
 * fields, with the item supplying the title and description. It then swaps dialog 3 for dialog 2.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448541TrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio448541 activity;

  Audio448541TrackInfoCallback(Audio448541 audio448541, AudioItem audioItem) { this.activity = audio448541; this.item = audioItem; }

  /**
   * Fills the track info fields from the lookup, using empty strings when it returned null.
   * Shoutcast is always blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoCallback();

    this.activity.trackInfoTitle = this.item.title;
    // When TrackInfo is non-null its artist, album and year are taken as they are, with no
    // empty-string fallback for the individual fields.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    // All fields are assigned before prepareTrackInfoDialog runs and before dialog 2 is shown.
    this.activity.prepareTrackInfoDialog();

    this.activity.showingTrackInfo = true;

    // Here the lock is taken after every field and showingTrackInfo are set, immediately before
    // showDialog(2).
    this.activity.acquireTrackInfoDialogLock();

    this.activity.showDialog(2);
  }

}
