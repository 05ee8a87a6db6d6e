package com.mp3.master.kicau.burung.lengkap;

/**
 * Passes the track info result for item to the activity.
 */
final class PlaylistLoadListener
  implements Downloader.ResultListener
{
  final Audio448549 activity;
  final AudioItem item;
  
  PlaylistLoadListener(Audio448549 paramAudio448549, AudioItem paramAudioItem)
  {
    activity = paramAudio448549;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    activity.showTrackInfo(item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. All other errors are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.lastBadHtml = paramString;
    }
  }
}
