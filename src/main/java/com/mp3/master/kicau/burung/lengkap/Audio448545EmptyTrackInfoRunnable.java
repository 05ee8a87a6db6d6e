package com.mp3.master.kicau.burung.lengkap;

final class Audio448545EmptyTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoCallback();
        this$0.acquireTrackInfoDialogLock();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoDescription = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoPlaylist = val$a.description;
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoChanged = true;
        this$0.showDialog(2);
    }

    final Audio448545 this$0;
    final AudioItem val$a;

    Audio448545EmptyTrackInfoRunnable(Audio448545 audio448545, AudioItem item)
    {
        this$0 = audio448545;
        val$a = item;
    }
}
