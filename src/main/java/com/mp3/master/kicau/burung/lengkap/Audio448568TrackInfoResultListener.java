/*
 * Each instance is created for one item, so a result stays matched to the item that started its
 * request. onResult forwards the status straight to showTrackInfo. onError only records the stream
 * URI, and only for two specific codes.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Handles the download of one item and passes its result on to audio together with that item.
 */
final class Audio448568TrackInfoResultListener implements Downloader.ResultListener
{
    final Audio448568 audio;
    final AudioItem item;

    Audio448568TrackInfoResultListener(Audio448568 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUri, int code)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_RESPONSE update lastBadHtml; other codes are ignored.
        if(code == Downloader.ERROR_NOT_STATUS_PAGE || code == Downloader.ERROR_NO_RESPONSE)
        {
            audio.lastBadHtml = streamUri;
        }
    }
}
