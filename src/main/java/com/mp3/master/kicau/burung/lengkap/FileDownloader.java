/*
 * Downloads one URI per queued intent to a local file on the IntentService worker thread. It
 * reports each stage through local broadcasts that carry the request's own extras plus the URI,
 * path, progress or error. onHandleIntent reads the extras and calls downloadFile, which holds a
 * Wi-Fi lock, announces DOWNLOADING, and runs HttpDownloader with a DownloadProgressListener that
 * emits PROGRESS broadcasts. Cancel requests are handled in onStartCommand on the main thread
 * while a download may still be running. They set the volatile flags that the listener and
 * onHandleIntent check, so the outcome is reported as CANCELLED instead of DOWNLOADED.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple service for downloading files
 */

public class FileDownloader extends IntentService {
    /**
     * A cancel request targets one download through EXTRA_FROM_URI, or whatever is running when
     * that extra is absent, and may carry EXTRA_TIMESTAMP so that stale requests can be
     * recognised.
     */
    public static final String ACTION_CANCEL = "com.mp3.master.kicau.burung.lengkap.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mp3.master.kicau.burung.lengkap.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.mp3.master.kicau.burung.lengkap.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mp3.master.kicau.burung.lengkap.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mp3.master.kicau.burung.lengkap.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mp3.master.kicau.burung.lengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mp3.master.kicau.burung.lengkap.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.mp3.master.kicau.burung.lengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.mp3.master.kicau.burung.lengkap.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mp3.master.kicau.burung.lengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate, which the framework runs before any start command, so every send method can
     * rely on it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile. fromUri and timestamp describe the download in progress and are what cancel
     * requests are matched against.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Replaced by each downloadFile call that reaches the network; cancelling sets its flag so
     * that its onProgress returns true.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the specified URI to the given path. If the path is a directory then a filename
     * is guessed from the URI. An existing file is only replaced when overwrite is set.
     * Returns null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // A directory target gets a name guessed from the URI. If none is found, the
            // IllegalArgumentException is thrown out of this method rather than null being
            // returned, so no ERROR broadcast is sent for this case.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false, an existing file counts as already downloaded and is returned
            // without network work or a DOWNLOADING broadcast.
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees it however
                        // many acquires happened. A failed acquire is only printed, and the
                        // download proceeds without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Send starting broadcast
                    String path = toFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The source extras are put first so that the URI and the resolved absolute
                    // path put afterwards overwrite any copies under the same keys. Receivers
                    // therefore see the real file path even when the request named a directory.
                    if (sourceIntent != null) {
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);

                    // Start the download
                    progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                    // An IOException thrown here skips the success assignment, so the method
                    // returns null after the catch has sent ERROR.
                    HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                    // Successfully downloaded
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), sourceIntent);
                } finally {
                    // Released only when held, which also covers an acquire that threw.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            } else {
                // File already downloaded
                result = toFile;
            }
        }

        return result;
    }

    /**
     * Sends the BROADCAST_CANCELLED broadcast
     */
    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the BROADCAST_ERROR broadcast
     */
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the local broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the running download
     */
    @Override
    public void onDestroy() {
        // Flags the running download as cancelled, so its listener's onProgress reports
        // cancellation and onHandleIntent sends CANCELLED instead of DOWNLOADED once downloadFile
        // returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Downloads the URI specified by {@link #EXTRA_FROM_URI} to the path
     * specified by {@link #EXTRA_TO_PATH}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request has done its part in onStartCommand; queued, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String downloadToFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra downloads again over an
        // existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && downloadToFile != null) {
            File downloadedFile = downloadFile(fromUri, downloadToFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled check comes first, so a download that completes after a cancel still
            // reports CANCELLED. A null result without a cancel means downloadFile has already
            // sent ERROR, so nothing more is sent.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String path = downloadedFile.getAbsolutePath();
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_DOWNLOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bcastIntent.putExtras(intent.getExtras());
                }
                bcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                bcastIntent.putExtra(EXTRA_TO_PATH, path);
                broadcaster.sendBroadcast(bcastIntent);
            }
        } else {
            // Reached when either the URI extra or the target path extra is missing.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before the intent is queued
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy. The intent is still passed on to the superclass afterwards, so the
        // service stops as usual; onHandleIntent skips it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean cancel = true;

                // Ignore requests made before the current download started
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A request stamped 100 against a download stamped 200 predates it and is ignored;
                // a zero on either side disables this check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    cancel = false;
                }

                // Cancel if it's a cancel all or it matched our URI
                cancel = uri == null || (uri.length() > 0 && uri.equals(fromUri) && cancel);
                if (cancel) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // The CANCELLED broadcast names the current download's URI rather than the
                    // request's, and stopSelf then stops the service, which leads to onDestroy.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listens for progress updates for the current download and broadcasts them
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        /**
         * Set from the main thread by onStartCommand or onDestroy and handed back by onProgress.
         */
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Zero until setTotalBytes is called, which makes the interval fall back to the 2 MiB
         * floor.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For example, a 100 MiB total gives 5 MiB, while a 10 MiB total gives 0.5 MiB, so the 2
         * MiB floor wins.
         */
        @Override
        public final int getProgressInterval() {
            // Update progress every 5% of download or 2 MiB, whichever is greater
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts progress only while not cancelled and returns the cancel flag to the
         * downloader as its answer.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, this.totalBytes, this.sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Sends the BROADCAST_PROGRESS broadcast
         */
        private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcaster.sendBroadcast(intent);
        }
    }
}
