/*
 * Connects one Downloader lookup to Audio448541 for the item given at construction: a status
 * result is shown through showTrackInfo with that item.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Forwards a track info result to the activity. On error, only ERROR_NOT_STATUS_PAGE and
 * ERROR_NO_RESPONSE keep the stream URI in lastBadHtml; other codes are ignored.
 */
final class Audio448541TrackInfoResultListener implements Downloader.ResultListener {
  final AudioItem item;
  final Audio448541 activity;

  Audio448541TrackInfoResultListener(Audio448541 audio448541, AudioItem audioItem) { this.activity = audio448541; this.item = audioItem; }

  @Override
  public final void onResult(StreamStatus result) {
    // Only the item captured at construction is added; the status goes on unchanged.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String streamUri, int code) {
    switch (code) {
    case Downloader.ERROR_NOT_STATUS_PAGE:
    case Downloader.ERROR_NO_RESPONSE:
      this.activity.lastBadHtml = streamUri;
    }
  }

}
