/*
 * Opens a MediaMetadataRetriever on the URI in the background and lets TrackInfo.read pull the
 * tags. The retriever is released on every path. The callback gets the result on the main thread,
 * or null on failure.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote http(s) file.
 */
final class FileMetadataTask extends ItemTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URIs use the overload that takes request headers, here an empty map.
            if (URLUtil.isNetworkUrl(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
