package com.mp3.master.kicau.burung.lengkap;

/**
 * Routes downloader results for one item to its owner.
 */
final class Audio448546TrackInfoResultListener
        implements Downloader.ResultListener {

    final Audio448546 owner;
    final AudioItem item;

    Audio448546TrackInfoResultListener(Audio448546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int type) {
        // Only types -3 and -1 keep the raw response in lastBadHtml. Other types are dropped.
        switch (type) {
            case -3:
            case -1:
                owner.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
