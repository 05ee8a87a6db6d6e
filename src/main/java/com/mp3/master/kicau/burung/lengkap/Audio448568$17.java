package com.mp3.master.kicau.burung.lengkap;

final class Audio448568$17
    implements TrackInfoCallback
{

    Audio448568$17(Audio448568 Audio448568, AudioItem audioitem)
    {
        audio = Audio448568;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio448568.access$5300(audio);
        audio.infoTitle = item.title;
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio448568.access$5100(audio);
        // Set before showDialog(2) is called.
        audio.infoDialogRequested = true;
        Audio448568.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio448568 audio;
    final AudioItem item;
}
