/*
 * Listens for the outcome of one Downloader request tied to a single item. A result is forwarded
 * to the activity's showTrackInfo together with that item. Errors never reach showTrackInfo; they
 * can only record the stream URI in the activity's lastBadHtml field.
 */
package com.mp3.master.kicau.burung.lengkap;

final class Audio448547TrackInfoResultListener implements Downloader.ResultListener {
    final Audio448547 activity;
    final AudioItem item;

    Audio448547TrackInfoResultListener(Audio448547 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus result) {
        // Hands the result over together with the item this listener was created for.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // ERROR_NOT_STATUS_PAGE and ERROR_NO_RESPONSE store the stream URI on the activity; every
        // other code is ignored.
        switch (code) {
            case Downloader.ERROR_NOT_STATUS_PAGE:
            case Downloader.ERROR_NO_RESPONSE:
                this.activity.lastBadHtml = streamUri;
            // Both cases above fall through to here, and it does nothing.
            default:
        }
    }
}
