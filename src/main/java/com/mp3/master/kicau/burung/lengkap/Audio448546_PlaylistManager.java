/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can query it through the static readStatus helpers. LOAD reads a stored
 * playlist and checks its age. EXPAND builds a playlist from four resource string arrays plus the
 * static current playlist's metadata. SAVE writes the current playlist. Outcomes go out as local
 * broadcasts, and loaded or expanded playlists also become the static current playlist. CANCEL is
 * acted on in onStartCommand so it can reach work already running.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio448546_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND
     * handled by this instance reports cancellation. It is volatile because it is written on the
     * main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Store for the load or save in progress, replaced on every load and save. onStartCommand and
     * onDestroy may mark its state CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Expander from the latest EXPAND. It stays set after that request ends, so the cancellation
     * checks in LOAD also see it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives service instances. broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist write it. EXPAND reads it as the source collection and SAVE reads it as
     * the playlist to write.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus. It supplies the STATUS extra of the
     * not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio448546_PlaylistManager() {
        super("Audio448546_PlaylistManager");
    }

    /**
     * Puts 0 in the max-age extra. Because loadPlaylist only checks age when maxAgeMillis > 0,
     * loads started this way are never reported STALE. The one-day default in onHandleIntent
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.LOAD", null,
                context, Audio448546_PlaylistManager.class);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no STATUS key. The stored value
     * persists after the service stops, so it reflects the last stage written by any run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio448546_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since the expand path can end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which use a shorter prefix.
     */
    static public String getActionPrefix() {
        return "com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store in the middle of a save is left untouched. A pending or running load is marked
     * CANCELLED, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so each branch finishes before the next queued intent starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading entirely and reports ERROR_LOADING. The error
            // broadcast carries an empty filename, but omits it when it is null.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // discards the result. The cancel may come from the flag, the store, or an
                // expander left from an earlier EXPAND. In that case FRESH and
                // AudioService.onPlaylistLoaded may already have happened before CANCELLED_LOADING
                // replaces the status.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            boolean shouldSave = false;
            String filename = null;

            Playlist collection = getCurrentPlaylist();
            String collectionId = null;
            // With no current playlist, nothing is built and control falls to ERROR_EXPANDING with
            // a null collection id.
            if (collection != null) {
                collectionId = collection.id;

                final int filesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");

                // A null filename also passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING after the expand succeeds.
                if (!"".equals(filename)) {
                    shouldSave = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // A CANCEL already received stops the expand before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collection.id);
                    return;
                } else if (collection != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before addTracks and build run,
                        // so a CANCEL on the main thread can reach it mid-build.
                        playlistExpander = new Playlist.PlaylistExpander(collection.id, collection.name);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The four metadata fields are copied from the collection so the
                            // built playlist keeps them.
                            expander.artwork = collection.artwork;
                            expander.category = collection.category;
                            expander.author = collection.author;
                            expander.description = collection.description;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }

            // The cancellation check comes first, so a playlist finished while a cancel arrived is
            // dropped rather than published.
            if (collection != null && playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, collectionId);
            } else if (playlist != null) {
                // Order matters. The status becomes EXPANDED, then AudioService is told, then
                // broadcastExpanded makes the playlist current. Only after that may a save move
                // the status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);

                if (shouldSave) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, collectionId);
            }
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current. If none is set, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag work running on the
     * worker thread. The CANCEL intent is still passed to super and queued, but onHandleIntent
     * does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancellation of
                // the store and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            PlaylistStatus newStatus = null;

            try {
                // The clock is read before loading, so time spent in load does not count toward
                // the file's age.
                final long ts = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);

                // A cancelled load sets no status here, leaving LOADING in place.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long tsDiff = ts - playlistFile.timestamp;
                    // Example: ts 1,000,000, stored timestamp 900,000 and maxAge 86,400,000 give a
                    // tsDiff of 100,000, which is fresh. A timestamp after ts gives a negative
                    // tsDiff, which is treated as stale.
                    if (maxAgeMillis > 0 && (tsDiff < 0 || tsDiff > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        // FRESH is set and AudioService notified here, before onHandleIntent's
                        // cancellation check can still turn the outcome into CANCELLED_LOADING.
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return result;
    }

    /**
     * Every failure path ends at ERROR_SAVING plus an error broadcast carrying the filename: a
     * null playlist, a null or empty filename, or an IOException. SAVING is set again here because
     * the expand path calls this with EXPANDED as the current status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load store, which is why onDestroy checks for SAVING before marking the
            // store cancelled.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so broadcasts sent right after read the new value. commit writes
     * synchronously, so readStatus callers see the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The static current playlist is set before sending, so receivers calling getCurrentPlaylist
     * get the loaded playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status field, which tells receivers why the load produced no playlist.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, this updates the current playlist before receivers are notified. It
     * carries only the playlist id, not a filename.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra identifies which stage failed. FILENAME and PLAYLIST_ID are added only when
     * non-null: load and save errors pass a filename, expand errors pass a collection id.
     */
    private void broadcastError(String filename, String collectionId) {
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (collectionId != null) {
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", collectionId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
