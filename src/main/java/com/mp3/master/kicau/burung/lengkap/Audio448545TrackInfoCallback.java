package com.mp3.master.kicau.burung.lengkap;

final class Audio448545TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Every trackInfo field is filled before showDialog(2), so the
        // dialog reads the current values.
        this$0.removeDialog(3);
        this$0.clearTrackInfoCallback();
        this$0.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with artist, album and year blank and the
        // title and description taken from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoDescription = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoDescription = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoPlaylist = val$a.description;
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoChanged = true;
        this$0.acquireTrackInfoDialogLock();
        this$0.showDialog(2);
    }

    final Audio448545 this$0;
    final AudioItem val$a;

    Audio448545TrackInfoCallback(Audio448545 audio448545, AudioItem item)
    {
        this$0 = audio448545;
        val$a = item;
    }
}
