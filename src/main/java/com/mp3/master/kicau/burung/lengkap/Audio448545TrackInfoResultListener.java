package com.mp3.master.kicau.burung.lengkap;

final class Audio448545TrackInfoResultListener
    implements Downloader.ResultListener
{

    @Override
    public final void onResult(StreamStatus playlistresult)
    {
        this$0.showTrackInfo(val$a, playlistresult);
    }

    /**
     * Only codes -1 and -3 record the failing HTML in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -1:
        case -3:
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Audio448545 this$0;
    final AudioItem val$a;

    Audio448545TrackInfoResultListener(Audio448545 audio448545, AudioItem item)
    {
        this$0 = audio448545;
        val$a = item;
    }
}
