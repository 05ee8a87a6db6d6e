/*
 * Static checks the cache reads before it writes or re-downloads copies.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.os.Environment;

/**
 * Settings of the offline cache; static, since no Context is at hand where they are read.
 */
public class CacheSettings {
    /**
     * True while the device's storage is mounted, so cached copies can be written and read.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount has a different state string, so it also counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True: entries left QUEUED are downloaded again when a playlist syncs with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        // Constant, so no setting turns auto download off.
        return true;
    }
}
