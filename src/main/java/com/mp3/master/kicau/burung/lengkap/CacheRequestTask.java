/*
 * Declares the cache's download entry point and a listener that hears a key's new CacheItem state.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to download a stream URL into the cache.
 */
public interface CacheRequestTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
