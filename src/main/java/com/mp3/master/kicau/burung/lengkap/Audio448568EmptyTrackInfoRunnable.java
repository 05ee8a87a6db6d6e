/*
 * Runnable that shows dialog 2 for an item without looking up any metadata. It removes dialog 3,
 * detaches the callback and takes the dialog lock. It then sets the title and description from the
 * item and blanks artist, album, year and shoutcast.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448568EmptyTrackInfoRunnable
    implements Runnable
{

    Audio448568EmptyTrackInfoRunnable(Audio448568 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoCallback();
        audio.acquireTrackInfoDialogLock();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio448568 audio;
    final AudioItem item;
}
