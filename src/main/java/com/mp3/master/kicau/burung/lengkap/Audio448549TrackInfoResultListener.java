package com.mp3.master.kicau.burung.lengkap;

/**
 * Passes the track info result for item to the activity.
 */
final class Audio448549TrackInfoResultListener
  implements Downloader.ResultListener
{
  final Audio448549 activity;
  final AudioItem item;
  
  Audio448549TrackInfoResultListener(Audio448549 paramAudio448549, AudioItem paramAudioItem)
  {
    activity = paramAudio448549;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(StreamStatus paramStreamStatus)
  {
    activity.showTrackInfo(item, paramStreamStatus);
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
