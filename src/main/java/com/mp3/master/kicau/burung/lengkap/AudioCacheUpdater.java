/*
 * Records one finished download in a cache file as a foreground IntentService. The worker thread
 * takes the file name, URL key and local path from the request, then edits either the map
 * AudioCacheService holds under that name or one read from disk. The edits run as setPath,
 * setCached and setStatus, then save, so the written file already holds all three changes. The
 * reply is a copy of the request intent, so callers get back every extra they sent.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: in cache file AUDIO_CACHE_FILENAME, marks KEY as downloaded to PATH and
 * saves the file. The map registered under that name is used if there is one, so that its own
 * later save keeps the change; otherwise the file is read. Sends SAVED (echoing every extra of the
 * request, AUTOPLAY and AUTOPLAY_INTENT among them), ERROR, or CANCELLED for a request without a
 * file name, key or path.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mp3.master.kicau.burung.lengkap.extra.KEY";
    static final String EXTRA_PATH = "com.mp3.master.kicau.burung.lengkap.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // A missing file is not an error: the new map starts empty and save creates
                    // the file.
                    if (file.exists()) map.load(file);
                }
                // setPath may start deleting an older copy that lives at another path.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Copying the request keeps its extras. Clearing the component turns it from a service
        // intent into one that registered receivers can match by action.
        Intent broadcast = new Intent(intent);
        broadcast.setComponent(null);
        broadcast.setAction("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
