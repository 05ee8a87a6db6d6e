/*
 * Posted to the activity's handler when a track's asset cannot be opened for tag reading. It
 * closes the progress dialog (3), clears the pending lookup, and opens the info dialog (2) with
 * only the item's title and description, leaving every other field blank.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448545EmptyTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoCallback();
        activity.acquireTrackInfoDialogLock();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio448545 activity;
    final AudioItem item;

    Audio448545EmptyTrackInfoRunnable(Audio448545 audio448545, AudioItem audioItem)
    {
        activity = audio448545;
        item = audioItem;
    }
}
