/*
 * Listener for the stream status download. A result opens the info dialog through showTrackInfo,
 * and two failure codes record the stream uri, so the next lookup for that uri skips the download.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448545TrackInfoResultListener
    implements Downloader.ResultListener
{

    @Override
    public final void onResult(StreamStatus status)
    {
        // The item is passed back along with the status, so the dialog can show its title and
        // description next to the stream data.
        activity.showTrackInfo(item, status);
    }

    /**
     * Only ERROR_NO_RESPONSE and ERROR_NOT_STATUS_PAGE record the failing stream URI in
     * lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String streamUri, int code)
    {
        switch (code)
        {
        default:
            return;

        case Downloader.ERROR_NO_RESPONSE:
        case Downloader.ERROR_NOT_STATUS_PAGE:
            activity.lastBadHtml = streamUri;
            break;
        }
    }

    final Audio448545 activity;
    final AudioItem item;

    Audio448545TrackInfoResultListener(Audio448545 audio448545, AudioItem audioItem)
    {
        activity = audio448545;
        item = audioItem;
    }
}
