/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast left blank. It runs on the given activity after removing dialog 3 and
 * clearing the pending callback.
 */
package com.mp3.master.kicau.burung.lengkap;

final class TrackInfoFallback
  implements Runnable
{
  final Audio448549 activity;
  final AudioItem item;
  
  TrackInfoFallback(Audio448549 audio448549, AudioItem audioItem)
  {
    activity = audio448549;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfoCallback();
    // Unlike TrackInfoListener, acquireTrackInfoDialogLock runs before the fields are set.
    activity.acquireTrackInfoDialogLock();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // All the fields must be set before this call, which comes before showDialog.
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
