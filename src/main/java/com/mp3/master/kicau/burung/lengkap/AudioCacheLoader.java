/*
 * Loads a cache file in the background. Each request intent names a file in the app's private
 * files folder. The worker reads it into a fresh AudioCacheMap, and only after a complete read
 * registers the map with AudioCacheService under the same name, so a partly read map is never
 * registered. The outcome goes out as a local broadcast whose action ends in the result word.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and then sends LOADED; FILE_NOT_FOUND or ERROR otherwise, and
 * CANCELLED for a request without a name. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mp3.master.kicau.burung.lengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // CANCELLED stays when the name is null or empty. FILE_NOT_FOUND is set before the
        // existence check and remains only if the file is missing.
        String result = "CANCELLED";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            result = "FILE_NOT_FOUND";
            if (file.exists()) {
                AudioCacheMap map = new AudioCacheMap(null);
                try {
                    map.load(file);
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
        }
        // Receivers match the full action; for example, a missing file gives one ending in
        // broadcast.FILE_NOT_FOUND. The default category lets filters that add CATEGORY_DEFAULT
        // match it.
        Intent broadcast = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
