/*
 * Holds one cache entry as plain public fields; copy() gives a caller a separate instance to
 * change without touching the stored one.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * One entry of an AudioCacheMap: the state of a stream URL, whether its downloaded copy is kept,
 * the absolute path of that copy ("" when none) and a stored int value (the resume position).
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int value;

    /**
     * A new entry is NONE, not pinned, with an empty path and value 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        // Strings are immutable, so sharing fileName is enough.
        item.fileName = fileName;
        item.value = value;
        return item;
    }
}
