package com.mp3.master.kicau.burung.lengkap;

/**
 * Fills the activity's track info fields from item and the result, then shows dialog 2 after
 * removing dialog 3.
 */
final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audio448549 activity;
  final AudioItem item;
  
  TrackInfoListener(Audio448549 paramAudio448549, AudioItem paramAudioItem)
  {
    activity = paramAudio448549;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    activity.clearTrackInfoCallback();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog. Artist, album and year are blank, and title and
    // description come from item.
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.acquireTrackInfoDialogLock();
    activity.showDialog(2);
  }
}
