/*
 * Reads the tags of one packed asset through MediaMetadataRetriever and passes the resulting
 * TrackInfo to the callback in onPostExecute, or null when reading failed. The task owns the
 * descriptor it is given: the finally block releases the retriever and closes the descriptor
 * whether reading succeeded or not.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor.
 */
final class AssetMetadataTask extends ItemTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to this asset's bytes within the packed
            // file the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try {
                afd.close();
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
