/*
 * Keeps maps of cached audio items, one per cache filename, and drives separate services that
 * download files, save maps and load maps, hearing back from them through in-process broadcasts. A
 * static registry maps filenames to AudioCacheMap instances, and the service's current map with
 * currentFilename decides which one requests act on. startSaver leaves the map in that registry
 * and passes only the filename to the saver. download() stamps the current filename into each
 * request and raises a count of active downloads; four receivers turn result broadcasts into
 * status changes, outgoing AudioCache broadcasts and count decrements. When the count returns to
 * zero the map is saved if a status changed since the last confirmed save, and the service leaves
 * the foreground.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheRequestTask for requests made through a binding or an onStartCommand intent:
 * download, cancel, delete, and reads or writes of single items. Every such request goes to
 * cacheMap, the map of currentFilename. While cacheMap is null after onDestroy, each does nothing
 * or returns a default.
 */
public class AudioCacheService extends Service implements CacheRequestTask {
    /**
     * Each receiver is created and registered with the local broadcaster in onCreate, then
     * unregistered and nulled in onDestroy. The null checks in both keep a receiver from being
     * registered or unregistered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaver skips a second
     * save of the same name, and AudioCacheSaverReceiver accepts a result only for this name
     * before clearing it.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or "" when none. startLoader skips a repeat of
     * the same name, and the loader receiver clears it on a matching result.
     */
    private String loadingFilename;
    /**
     * The cache file the current map belongs to, "" until one is chosen. download() and
     * cancelDownload() copy it into AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares that
     * extra with it to tell whether a result belongs here.
     */
    private String currentFilename = "";
    /**
     * A file to load once the save in flight ends. Each saver outcome starts its load, and
     * startLoader and a matching LOADED clear it back to "".
     */
    private String pendingFilename = "";

    /**
     * LocalBroadcastManager keeps both the result broadcasts received and the AudioCache
     * broadcasts sent inside this app's process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Millisecond stamps compared by hasChanged(). lastChangeTime is set on every status change
     * and after each load, and savingTime when a save starts. lastSaveTime is copied from
     * savingTime only when that save's SAVED result arrives.
     */
    private long lastChangeTime, lastSaveTime, savingTime;

    /**
     * URLs whose download this service counts as active, added when a download starts or when a
     * DOWNLOADING broadcast is accepted. It is set back to null whenever it becomes empty and
     * addQueued recreates it, so null means no URL is queued.
     */
    private Set<String> queuedUrls;
    /**
     * Downloads started by download() and not yet ended. End handlers decrement it only for a
     * current result or a queued URL and clamp it at zero. Reaching zero triggers saveIfChanged()
     * and stopForeground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileUri, String path, boolean ok) {
            if (ok)
                AudioCacheService.this.sendDeleted(fileUri, path);
            else
                AudioCacheService.this.sendErrorWithMessage(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map requests act on. switchCache and the merge branch of the loader receiver replace it,
     * onCreate swaps in a fresh map if it is null or the EMPTY instance, and onDestroy sets it to
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Static registry from cache filename to map, shared by every instance and outliving the
     * service; it is created on the first put. ConcurrentHashMap takes no null keys or values, and
     * putCacheMap ignores a null or empty name and turns a null map into a removal, so neither
     * reaches it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Example: putCacheMap("a", m) followed by putCacheMap("a", null) leaves no entry for "a",
     * while putCacheMap("", m) changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if((filename != null) && (filename.length() > 0)) {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if(cacheMaps != null) {
                if(map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
    	if((filename != null) && (filename.length() > 0) && (cacheMaps != null)) return cacheMaps.get(filename);
        return null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, with no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces it only if it is null or
        // the static EMPTY instance.
        if ((cacheMap == null)||(cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attaching statusListener makes every status change on the current map stamp
        // lastChangeTime and emit a STATUS_CHANGE broadcast. Without it, hasChanged() would only
        // see loads.
        cacheMap.statusListener = statusListener;
        
        // All five downloader outcomes go to one receiver, which sorts them by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. Clearing savingFilename lets the final saveIfChanged
        // start even while an earlier save of the same file is still running. That save's SAVED
        // result then reaches no receiver of this instance, so lastSaveTime is not advanced.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        saveIfChanged();

        // After startSaver the map can still be reached through the static registry, so its
        // listeners are cleared to stop it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;  
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
    	
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing here. SAVE_CACHE and LOAD_CACHE fall back
        // to currentFilename when FILENAME is missing or empty; with both empty, neither the saver
        // nor the loader is started.
        String action = intent.getAction();

        if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START")) {
        }
        else if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save started.
            if(!saveIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
            // The request is handled by download(), whose boolean result is not reported back to
            // whoever sent this intent.
            boolean overwrite = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT");
            
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
            deleteItem(fromUri);
        }
        
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader result broadcasts into map updates and outgoing AudioCache broadcasts.
     * A result is applied to the current map when it was started under currentFilename or when the
     * current map holds its URL. The count of active downloads follows the current flag and
     * queuedUrls instead, so a download can still end here after its cache file was switched away.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadCacheFilename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.AUDIO_CACHE_FILENAME");
            // downloadCacheFilename holds the cache file the download was started under, which
            // download() stamps into AUDIO_CACHE_FILENAME. The comparison therefore tells whether
            // the download belongs to the cache file now selected here.
            boolean current = (downloadCacheFilename != null) && (downloadCacheFilename.equals(AudioCacheService.this.currentFilename));
            if("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Example: a download started under "a" that reports DOWNLOADING after a
                    // switch to "b" is still marked here if "b"'s map has the same URL. Otherwise
                    // the broadcast is ignored.
                    if(current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Queuing the URL here lets the end handlers find it through isQueued when
                        // a later result is not marked current.
                        addQueued(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }
            if("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                     if(current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH");
                        // The item is flagged cached before its status becomes DOWNLOADED.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
                        // The PendingIntent came from the caller of download() and travelled in
                        // the downloader's extras. A cancelled PendingIntent is ignored.
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // active is read before the URL leaves queuedUrls below. A current result
                        // always counts; a result for another cache file counts only if this
                        // service queued it.
                        boolean active = (current ? true : isQueued(fromUri)) ;
                        if(queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        AudioCacheService.this.sendDownloaded(fromUri, toPath);
                        // Example: with two downloads running, activeDownloads goes from 2 to 1 on
                        // the first end and from 1 to 0 on the second. The second end saves the
                        // map if changed and drops the foreground state; stopForeground(true) also
                        // removes the notification.
                        if(active) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if(!current) {
                        String toPath = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH");
                        // Example: a download started under "a" that finishes while "b" is current
                        // starts AudioCacheUpdater. It gets all the downloader's extras plus
                        // AUDIO_CACHE_FILENAME "a", KEY set to the URL and PATH set to the file
                        // path, and its outcome comes back to AudioCacheUpdaterReceiver. If any of
                        // the three values is missing, the updater is not started.
                        if(downloadCacheFilename != null && !downloadCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                           && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
                            serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PATH", toPath);
                            // On API 26 and later, startForegroundService obliges the started
                            // service to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                     if(current || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH");
                        // The notification shows only the last path segment. "/x/cache/a.mp3"
                        // gives "a.mp3", a path with only backslashes such as "c:\a.mp3" gives
                        // "a.mp3", and a null path gives empty text.
                        String fileName = "";
                        if(toPath != null) {
                            fileName = toPath;
                            int ix = fileName.lastIndexOf('/');
                            if(ix < 0) {
                                ix = fileName.lastIndexOf('\\');
                            }
                            if(ix >= 0) {
                                fileName = fileName.substring(ix + 1);
                            }
                        }
                        // The builder is shared, and notify uses the same id as startForeground in
                        // download(), so each progress update replaces that one foreground
                        // notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The status is touched only for a result that belongs here; the count below
                    // is handled separately.
                    if(current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    }
                    // A download of a cache file switched away from is still counted and queued
                    // here, so it ends whether or not the current map holds its URL.
                    boolean active = (current ? true : isQueued(fromUri)) ;
                    if(active) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // When the downloader sent a message, it goes out in the FILE extra of the
                    // ERROR broadcast. Without one, sendErrorBroadcast sends FILE as "". Either
                    // way the count is then ended as for a cancel.
                    if(current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            sendErrorBroadcast();
                        }
                    }
                    boolean active = (current ? true : isQueued(fromUri)) ;
                    if(active) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Accepts the saver's result only for savingFilename. All three outcomes clear savingFilename
     * and then load pendingFilename if one is waiting, so a load queued behind a save starts
     * whatever the save's result. Only SAVED advances lastSaveTime; after a cancel or error,
     * hasChanged() stays true and the next saveIfChanged writes again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                // Only the result for the save in progress is accepted. A result for an earlier
                // save, superseded when savingFilename changed, is ignored. Stamping lastSaveTime
                // with the save's start makes hasChanged() false until a status change made since.
                if(filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingTime;
                    sendSaved(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    sendErrorBroadcast();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. A normal load,
     * started by startLoader, is applied only if its file is still current. A merge load, started
     * by mergeCache, folds another cache file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        if(!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under the loaded file's
                            // name. If none is there, the result is dropped and nothing is deleted
                            // or marked.
                            AudioCacheMap map = getCacheMap(filename);
                            if(map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if(map != cacheMap) if(cacheMap != null) map.merge(cacheMap);

                                // The merged map becomes current and is registered under
                                // currentFilename, taking over the current file's registry entry.
                                // The loaded file's own entry is removed below.
                                cacheMap = map;
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // callback ignores the outcome.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
    									public final void onComplete(boolean ok) {
    									}
                                    }).execute(path);
                                }
                                // Marking the file not found makes later mergeCache calls for it
                                // skip the load. Stamping lastChangeTime makes the next
                                // saveIfChanged write the merged map under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                removeCacheMap(filename);
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Only the current file's load is applied. Stamping lastChangeTime
                        // afterwards means the next saveIfChanged writes the merged result back.
                        if(filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if(filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is recorded so mergeCache stops asking for it. In
                // normal mode it counts as an error only for the load in flight.
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);                    
                }
                else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // An error from a merge load is dropped without a broadcast or a not-found mark,
                // so mergeCache may try that file again.
                String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    if(filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished under
     * another cache file. Each handler decrements the count only while the URL is still in
     * queuedUrls. The DOWNLOADED branch above removes a URL first when the current map held it, so
     * each queued URL is removed and counted down only once, by whichever result removes it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // active only decides the count; sendDownloaded goes out in both branches.
                    boolean active = isQueued(uri);
                    if(active) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        sendDownloaded(uri, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloaded(uri, path);            	
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    if(isQueued(uri)) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mp3.master.kicau.burung.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    if(isQueued(uri)) {
                        if(queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if(queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename when something changed since the last confirmed
     * save. startSaver ignores the call when no file is current or when that file is already being
     * saved.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    
    /**
     * Stored in the private preferences file "AudioCacheService" under "notfound_" plus the
     * filename, e.g. "notfound_b" for file "b"; mergeCache reads the same key. apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if(editor != null) {
            		editor.putBoolean("notfound_" + filename, true);
            		editor.apply();
            	}
            }
        }
    }
    
    /**
     * Unlike putCacheMap with a null map, this never creates the registry.
     */
    private static void removeCacheMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
        	cacheMaps.remove(filename);
        }
    }
    
    /**
     * Only the filename goes into the intent; the map is left in the static registry under that
     * name. Example: a save of "a" requested while "a" is saving is dropped. A save of "b"
     * replaces savingFilename, so the later result for "a" is ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            if(map != null) putCacheMap(filename, map);

            intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", filename);
            savingFilename = filename;
            // savingTime is stamped before the saver starts. Any status change during the save is
            // stamped later or equal, so hasChanged() stays true after SAVED copies savingTime
            // into lastSaveTime.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }    	
    }
    
    /**
     * Each send helper below emits one AudioCache broadcast with the default category through the
     * local broadcaster, differing in action and in which of the FILENAME, FROM_URI, TO_PATH, FILE
     * and ERROR_MESSAGE extras it fills.
     */
    void sendSaved(String filename) {
        Intent intent = new Intent();  
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    final void sendLoaded(String filename) {
        Intent intent = new Intent();  
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);    
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);    
    }

    final void sendDeleted(String fromUrl, String path) {
        Intent intent = new Intent();  
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);    
    }

    void sendDownloading(String fromUrl, String path) {
        Intent intent = new Intent();  
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);    
    }

    final void sendDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);    
    }

    /**
     * Puts the URL in FILE and the text in ERROR_MESSAGE. sendErrorBroadcast sends FILE as "" with
     * no message, and the downloader ERROR branch puts the downloader's message in FILE.
     */
    final void sendErrorWithMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILE", fromUrl);
        broadcaster.sendBroadcast(intent);
    }

    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Both values are millisecond stamps, e.g. a change at 1500 after a save started at 1200
     * counts as a change. A change stamped in the same millisecond as the save's start counts as
     * a change too, since it may have come after the saver read the map.
     */
    private boolean hasChanged() {
        // Both stamps start at 0, so a new service counts as changed until its first save is
        // confirmed.
        return lastChangeTime >= lastSaveTime;
   }
   
    /**
     * Built once and reused for the foreground notification and every progress update.
     * setOnlyAlertOnce stops repeated notify calls from alerting again, and ongoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A URL already queued is not added twice, since ArraySet holds each value once.
     */
    private void addQueued(String fromUrl) {
        if(queuedUrls == null) queuedUrls = new ArraySet<>();
        queuedUrls.add(fromUrl);
    }

    final boolean isQueued(String fromUrl) {
        return (queuedUrls != null) && (fromUrl != null) && queuedUrls.contains(fromUrl);
    }

    /**
     * Uses startService, whereas startSaver uses startForegroundService. Example: startLoader("a")
     * while "a" is loading does nothing. startLoader("b") starts another load and makes "b" the
     * only name whose CANCELLED, FILE_NOT_FOUND or ERROR result is accepted.
     */
    final void startLoader(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(pendingFilename)) pendingFilename = "";
        }    	
    }

    /**
     * An unknown file gets a placeholder map, registered at once and loaded in the background:
     * with merge set the current map, else an empty one. When LOADED arrives, this is called again
     * with merge set. If the registry then holds a different map, the placeholder's entries are
     * merged into it.
     */
    private void switchCache(String nextCache, boolean merge) {
        AudioCacheMap map = getCacheMap(nextCache);
        if(map == null) {
            // Without merge, or with no current map, the new file starts from an empty map. With
            // merge, the current map itself becomes the placeholder and is registered under the
            // new name.
            if(!merge || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;

            putCacheMap(nextCache, cacheMap);

            // The LOADED result comes back through AudioCacheLoaderReceiver, which applies it only
            // if nextCache is still current.
            startLoader(nextCache);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if(merge) {
                if(cacheMap != null) {
                    if(map != cacheMap) map.merge(cacheMap);
                }
            }            
            cacheMap = map;
        }
        // currentFilename changes last, once the map it names is in place.
        currentFilename = nextCache;
     }
    
    /**
     * Example with current "a": selecting "a" returns at once, and selecting "b" registers and
     * saves "a"'s map, then gives "b" a fresh or registered map. With no current file, the
     * existing map is carried into "b", either as its placeholder or merged into a registered map.
     * With cacheMap null nothing is saved, and an empty name does nothing.
     */
    public final void selectCache(String nextCache) {
        if(nextCache.length() > 0) {
            if(cacheMap != null) {
                if(nextCache.equals(currentFilename)) return;

                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(nextCache, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(nextCache, false);
        }        
    }

    
    /**
     * Asks AudioCacheLoader to load nextCache in merge mode, unless an earlier merge marked it not
     * found or it is the current file. AudioCacheLoaderReceiver then folds it into the current map
     * and deletes the file.
     */
    public final void mergeCache(String nextCache) {  
        if(nextCache.length() > 0) {
            boolean notFound = false;
            if(nextCache.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + nextCache, false);
                }
            }
            if(!notFound && !nextCache.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILENAME", nextCache);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Stamps lastChangeTime, broadcasts STATUS_CHANGE with the state's enum name and the key in
     * FILE, then forwards to statusCallback. onCreate, switchCache and the merge load attach it to
     * each map they make current.
     */
    private CacheRequestTask.StatusListener statusListener = new CacheRequestTask.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState status) {
        	lastChangeTime = System.currentTimeMillis();
        	
			Intent intent = new Intent();
			intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.STATUS", status.name());
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FILE", key);
			broadcaster.sendBroadcast(intent);
			
      		if(statusCallback != null) statusCallback.onStatusChanged(key, status);
        }
    };
    
    /**
     * An optional extra listener; the forward is skipped while it is null.
     */
    private CacheRequestTask.StatusListener statusCallback;

	@Override
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      if(isQueued(fromUrl)) return true;

        if(cacheMap != null) {
            if((fromUrl != null) && (fromUrl.length() > 0)) {                    
                if(!overwrite && cacheMap.isCached(fromUrl)) {
                    String path = cacheMap.getPath(fromUrl);
                    if(new File(path).exists()) {
                        // A cache hit sets READY and answers with ALREADY_IN_CACHE rather than
                        // DOWNLOADED, without touching the count.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheItemState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mp3.master.kicau.burung.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
                if(CacheSettings.isStorageAvailable()) {
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                    .build();
                    // Each download started here counts as one active download. The receivers
                    // decrement the count and leave the foreground state when it reaches zero.
                    activeDownloads++;
                    // startForeground is called for every download; repeated calls with the same
                    // id update the one notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(fromUrl, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created if needed before a path inside it is
                    // generated and stored for the URL, so TO_PATH below reads back the stored
                    // path.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.createPath(fromUrl);
                    cacheMap.setPath(fromUrl, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TO_PATH", cacheMap.getPath(fromUrl));
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each result with
                    // currentFilename to decide whether the result is current.
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told OVERWRITE false. The overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mp3.master.kicau.burung.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The URL is queued after the request is sent. A second download() for it then
                    // returns true at the first check without counting again.
                    addQueued(fromUrl);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean startDownload(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * Sends a cancel only for an item that is QUEUED or DOWNLOADING in the current map. The count
     * and queue change only when a CANCELLED or ERROR result later arrives.
     */
    public final void cancelDownload(String fromUrl) {
        if((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            CacheItem.CacheItemState status = cacheMap.getStatus(fromUrl);
            if((status == CacheItem.CacheItemState.QUEUED) || (status == CacheItem.CacheItemState.DOWNLOADING)) {
                Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item of the current map, and false otherwise or when storage is
     * unavailable. An existing file is deleted in the background, and the item is marked uncached
     * and READY only on success. A file already gone is marked at once. An empty stored path
     * leaves the item unchanged but still returns true.
     */
    public final boolean deleteItem(final String fromUrl) {
        if((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0) && CacheSettings.isStorageAvailable() && cacheMap.isCached(fromUrl)) {
            final String path = cacheMap.getPath(fromUrl);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The map the item is in now, which the service may have switched or dropped
                    // by the time the file is gone.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean ok) {
                            if(ok) {
                                map.setCached(fromUrl, false);
                                map.setStatus(fromUrl, CacheItem.CacheItemState.READY);
                                sendDeleted(fromUrl, path);
                            }
                            else {
                                sendErrorWithMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                else {
                    cacheMap.setCached(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These item accessors act on the current map and do nothing, or return false, "" or
     * CacheItem.empty(), while there is none.
     */
    public final void setItemValue(String fromUrl, int value) {
        if(cacheMap != null) {
            cacheMap.setValue(fromUrl, value);
        }
    }

    public final void setItemStatus(String fromUrl, CacheItem.CacheItemState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fromUrl, status);
        }
    }

    public final void setItemCached(String fromUrl, boolean cached) {
        if(cacheMap != null) {
            cacheMap.setCached(fromUrl, cached);
        }
    }

    public final CacheItem getItem(String fromUrl) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUrl);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUrl) {
        if(cacheMap != null) {
            return cacheMap.contains(fromUrl);
        }
        return false;
    }

    public final boolean isCached(String fromUrl) {
        if(cacheMap != null) {
            return cacheMap.isCached(fromUrl);
        }
        return false;
    }

    public final String getPath(String fromUrl) {
        if(cacheMap != null) {
            return cacheMap.getPath(fromUrl);
        }
        return "";
    }

    /**
     * The file a CacheItem's fileName names: itself when absolute (or empty), else in the cache
     * folder.
     */
    public final String getCachedFilePath(String fileName) {
        // Example: "a.mp3" gives the cache directory plus "/a.mp3", "/sdcard/a.mp3" is returned as
        // is, and with no current map the name comes back unchanged.
        if(cacheMap == null || fileName == null || fileName.length() == 0 || new File(fileName).isAbsolute()) return fileName;
        return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all
		// clients had unbound.
		return true;
	}
}
