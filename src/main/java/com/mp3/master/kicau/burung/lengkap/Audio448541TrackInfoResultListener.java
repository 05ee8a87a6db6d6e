package com.mp3.master.kicau.burung.lengkap;

/**
 * Forwards a track info result to the activity. On error, only codes -3 and -1 keep the html in
 * lastBadHtml; other codes are ignored.
 */
final class Audio448541TrackInfoResultListener implements Downloader.ResultListener {
  final AudioItem item;
  final Audio448541 activity;

  Audio448541TrackInfoResultListener(Audio448541 main, AudioItem audioItem) { this.activity = main; this.item = audioItem; }

  @Override
  public final void onResult(StreamStatus result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
    }
  }

}
