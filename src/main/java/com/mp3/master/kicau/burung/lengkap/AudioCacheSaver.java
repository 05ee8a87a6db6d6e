/*
 * Writes one registered cache map back to disk as a foreground IntentService. Each start posts a
 * notification through startForeground. The queued intent is then handled on the worker thread,
 * which looks up the map in AudioCacheService by file name and saves it with AudioCacheMap.save.
 * The outcome is reported as a local broadcast that carries the file name.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app-private file of that
 * name. Sends SAVED, ERROR when writing fails, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification id and the "audio_cache" channel are the same ones AudioCacheUpdater
        // uses, so both services post into one notification slot.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When getCacheMap returns null, nothing is written and the result stays CANCELLED.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                // save holds the map's lock while writing, so the file receives one consistent
                // snapshot even while other threads change the map.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
