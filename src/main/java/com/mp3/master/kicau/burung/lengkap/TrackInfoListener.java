/*
 * Takes a TrackInfo result and shows the track info dialog for the item on the given activity.
 * Artist, album and year come from the result, or are blanked when the result is null.
 */
package com.mp3.master.kicau.burung.lengkap;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audio448549 activity;
  final AudioItem item;
  
  TrackInfoListener(Audio448549 audio448549, AudioItem audioItem)
  {
    activity = audio448549;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.clearTrackInfoCallback();
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with only the title and description filled in.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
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
    // Taken only after every field is set and the dialog is prepared, just before it is shown.
    activity.acquireTrackInfoDialogLock();
    activity.showDialog(2);
  }
}
