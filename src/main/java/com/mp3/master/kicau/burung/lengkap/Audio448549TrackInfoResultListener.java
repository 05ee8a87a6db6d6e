/*
 * Callback for one Downloader request made for a single item. The item is fixed at construction so
 * that onResult can hand it to showTrackInfo along with the status. onError never calls
 * showTrackInfo, so a failed request shows nothing from here.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Passes the track info result for item to the activity.
 */
final class Audio448549TrackInfoResultListener
  implements Downloader.ResultListener
{
  final Audio448549 activity;
  final AudioItem item;
  
  Audio448549TrackInfoResultListener(Audio448549 audio448549, AudioItem audioItem)
  {
    activity = audio448549;
    item = audioItem;
  }
  
  @Override
  public final void onResult(StreamStatus status)
  {
    activity.showTrackInfo(item, status);
  }
  
  @Override
  public final void onError(String streamUri, int code)
  {
    // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_RESPONSE keep the stream URI in lastBadHtml. All
    // other errors are dropped.
    if ((code == Downloader.ERROR_NOT_STATUS_PAGE) || (code == Downloader.ERROR_NO_RESPONSE)) {
      activity.lastBadHtml = streamUri;
    }
  }
}
