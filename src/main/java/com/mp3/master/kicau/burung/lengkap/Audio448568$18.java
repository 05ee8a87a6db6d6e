package com.mp3.master.kicau.burung.lengkap;

final class Audio448568$18
    implements Runnable
{

    Audio448568$18(Audio448568 Audio448568, AudioItem audioitem)
    {
        audio = Audio448568;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio448568.access$5300(audio);
        Audio448568.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio448568.access$5100(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }

    final Audio448568 audio;
    final AudioItem item;
}
