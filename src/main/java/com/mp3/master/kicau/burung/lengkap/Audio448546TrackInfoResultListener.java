/*
 * Passes Downloader results for one item to the owner: a stream status goes to showTrackInfo, and
 * onError only records the stream URI for two error codes.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448546TrackInfoResultListener
        implements Downloader.ResultListener {

    final Audio448546 owner;
    final AudioItem item;

    Audio448546TrackInfoResultListener(Audio448546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus status) {
        // The item given at construction is passed along, so the owner knows which track the
        // status belongs to.
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_RESPONSE keep the stream URI in lastBadHtml. Other
        // codes are dropped.
        switch (code) {
            case Downloader.ERROR_NOT_STATUS_PAGE:
            case Downloader.ERROR_NO_RESPONSE:
                owner.lastBadHtml = streamUri;
                break;
            default:
                break;
        }
    }
}
