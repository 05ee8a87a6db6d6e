package com.mp3.master.kicau.burung.lengkap;

final class Audio448547TrackInfoResultListener implements Downloader.ResultListener {
    final Audio448547 this$0;
    final AudioItem item;

    Audio448547TrackInfoResultListener(Audio448547 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus result) {
        // Hands the result over together with the item this listener was created for.
        this.this$0.onTrackDownloaded(this.item, result);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 store the message on the activity; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.downloadError = str;
            default:
        }
    }
}
