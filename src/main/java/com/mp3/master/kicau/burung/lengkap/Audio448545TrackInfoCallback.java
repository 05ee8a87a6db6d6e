/*
 * Receives the tag-reading result for a file or asset track and opens the info dialog (2) from it.
 * It first closes the progress dialog and clears the pending lookup on the activity.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448545TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Every trackInfo field is filled before showDialog(2), so the
        // dialog reads the current values.
        activity.removeDialog(3);
        activity.clearTrackInfoCallback();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the
        // title and description taken from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast status exists only for live streams, which take the Downloader path instead,
        // so it is always blank here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // This resets the dialog's scroll offset, so new info opens at the top instead of at the
        // last track's position.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.acquireTrackInfoDialogLock();
        activity.showDialog(2);
    }

    final Audio448545 activity;
    final AudioItem item;

    Audio448545TrackInfoCallback(Audio448545 audio448545, AudioItem audioItem)
    {
        activity = audio448545;
        item = audioItem;
    }
}
