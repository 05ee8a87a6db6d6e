/*
 * Holds a track's artist, album and year tags as read from a MediaMetadataRetriever.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track. A field is null when the track has no such tag.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever that has its data source set; null when there are none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with none of the three tags gives null rather than an empty TrackInfo.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
