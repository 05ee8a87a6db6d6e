package com.mp3.master.kicau.burung.lengkap;

/**
 * Handles the download of one item and passes its result on to audio together with that item.
 */
final class Audio448568TrackInfoResultListener implements Downloader.ResultListener
{
    final Audio448568 audio;
    final AudioItem item;

    Audio448568TrackInfoResultListener(Audio448568 Audio448568, AudioItem item)
    {
        audio = Audio448568;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int urlType)
    {
        // Only error codes -3 and -1 update lastBadHtml; other codes are ignored.
        if(urlType == -3 || urlType == -1)
        {
            audio.lastBadHtml = url;
        }
    }
}
