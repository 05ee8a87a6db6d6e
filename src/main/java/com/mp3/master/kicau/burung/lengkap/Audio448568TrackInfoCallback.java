/*
 * Fills the track info fields from a lookup result plus the item and then shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from the result, or are
 * empty when the result is null.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448568TrackInfoCallback
    implements TrackInfoCallback
{

    Audio448568TrackInfoCallback(Audio448568 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoCallback();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches, so no earlier value is left behind.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        // Set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.acquireTrackInfoDialogLock();
        audio.showDialog(2);
    }

    final Audio448568 audio;
    final AudioItem item;
}
