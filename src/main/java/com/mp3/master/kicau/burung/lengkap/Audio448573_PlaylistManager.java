/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Before any broadcast, every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static is…
 * helpers can query progress without a service instance. The static currentPlaylist is the shared
 * hand-off: a successful load or expand replaces it, and later expand and save requests read it. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it marks the running store
 * or expander cancelled. The worker thread checks those flags once its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving
 * requests in a background service thread. Results are sent as local broadcasts: playlist loaded,
 * playlist not loaded, playlist expanded, playlist saved and error.
 */
public class Audio448573_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written by a successful load or expand and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can mark the running
     * store CANCELLED.
     */
    private volatile Playlist.PlaylistStore store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent in onStartCommand, then read by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio448573_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio448573_PlaylistManager");
    }

    /**
     * Helper method for building an intent in order to load a {@link Playlist} without an age limit.
     * @param fileName The playlist file on device storage
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        // An explicit intent naming this class, so the system delivers it only to this service.
        final Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.LOAD", null, context, Audio448573_PlaylistManager.class);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
        // A limit of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
        // falls back to one day.
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled or failed, and passed the
     * age check; each other outcome sets a status and returns null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist loaded = null;
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return loaded;
        }
        try {
            // Taken before the load starts, so time spent reading the file does not add to the
            // computed age.
            final long now = System.currentTimeMillis();
            store.load(this, fileName);
            // If the store reports cancelled without throwing, the status is left at LOADING, and
            // if it failed, ERROR_LOADING is set; null is returned.
            if (!store.isCancelled() && !store.isFailed()) {
                final long age = now - store.timestamp;
                // A maxAgeMillis of 0 or less turns off the age check. A negative age, meaning
                // timestamp is later than now, counts as stale. With a limit of 86400000 (one day),
                // a file saved 25 hours ago has age 90000000 and is STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE); // Playlist too old - do not show to user
                } else {
                    // Only a fresh store is turned into a Playlist; AudioService is told before
                    // onHandleIntent sends PLAYLIST_LOADED.
                    loaded = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Gets the last recorded status of the playlist load/expand/save operations from shared
     * preferences.
     * @param context the context wrapper
     * @return the last status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when the preferences are null or hold no STATUS key.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(TAG_STATUS)) {
            final String loadedValue = prefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
            // current constant.
            currentStatus = PlaylistStatus.valueOf(loadedValue);
        }
        return currentStatus;
    }

    /*
    Sets the playlist that expand and save requests operate on.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        // Called from outside the worker thread, while the load and expand branches write the same
        // static field.
        currentPlaylist = newPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast; a null file name is left out of that broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Needed on the expand-then-save path, which has not set SAVING; while SAVING is the
        // status, onDestroy leaves the store running.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, fileName);
            // SAVED is written before PLAYLIST_SAVED goes out, so a receiver that calls readStatus
            // sees the new value.
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes before returning, so
     * readStatus in any component sees it at once.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(TAG_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status field, so every caller sets the status first; a
     * null file name or id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component even when no service
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different one.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any request is handled, since every branch of onHandleIntent
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load store that is pending or running is marked CANCELLED, but one writing a save is
        // left alone; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Called last, after the cancel flags are set, so the running step can see them.
        super.onDestroy();
    }

    /**
     * Handles {@link #startService} requests depending on the supplied {@link Intent} action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Ignores a null intent and sends no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.LOAD".equals(action)) {
            // Loads a playlist from a file
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
            // Uses one day when the extra is missing; with a limit of 86400000, a file saved 25
            // hours ago comes back STALE.
            final long maxAgeMillis = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty file name skips loading and is reported as ERROR_LOADING.
            if ((fileName != null) && !"".equals(fileName)) {
                final Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // Checked after the load returns and before any result broadcast; any of the three
                // cancel signals turns the outcome into CANCELLED_LOADING.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        final Intent bdcast = new Intent();
                        bdcast.setAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bdcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later EXPAND and SAVE requests work on this playlist.
                        currentPlaylist = loaded;
                        bdcast.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
                        bdcast.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(bdcast);
                    }
                } else {
                    // Sent for STALE, NOT_FOUND and ERROR_LOADING outcomes, all of which return
                    // null from loadPlaylist.
                    final Intent bdcast = new Intent();
                    bdcast.setAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bdcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bdcast.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());
                    bdcast.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bdcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            String fileName = null;
            boolean saveAfterExpanding = false;
            // Copied into a local once, so a later setCurrentPlaylist call cannot change the
            // playlist partway through the expand.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null) {
                // Each id defaults to 0, and Resources.getStringArray throws NotFoundException for
                // an id that does not exist, so callers must supply all four.
                final int sourceFilesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so the save step then rejects it with
                // ERROR_SAVING; an empty name turns saving off.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // Stops before any resource is read if a cancel has already come in.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // Use resources from system to expand playlist
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand or onDestroy can cancel it
                        // while addTracks runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] sourceFiles = res.getStringArray(sourceFilesResId);
                            final String[] resTitles = res.getStringArray(titlesResId);
                            final String[] resDescriptions = res.getStringArray(descriptionsResId);
                            final String[] resTrackTypes = res.getStringArray(trackTypesResId);
                            // The expander keeps the playlist's metadata, and
                            // addTracks adds the tracks of the resource arrays.
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
                            // build gives the new playlist, which replaces currentPlaylist only
                            // after the cancel check below.
                            expanded = expander.addTracks(sourceFiles, resTitles, resDescriptions, resTrackTypes).build();
                        }
                    }
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Catches a cancel that came in while the tracks were being added, and drops the
            // result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            if (expanded != null) {
                // AudioService is told before receivers get PLAYLIST_EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent bdcast = new Intent();
                    bdcast.setAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bdcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist, so a later SAVE writes the expanded version.
                    currentPlaylist = expanded;
                    bdcast.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(bdcast);
                }
                if (saveAfterExpanding) {
                    // Runs on this same worker thread; it sets SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                    savePlaylist(expanded, fileName);
                }
            } else {
                // Reached when getResources returned null, so no expander ran.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            }
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the current playlist to a file
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist holds at this moment; savePlaylist reports a null
            // playlist as ERROR_SAVING.
            final Playlist playlistToSave = currentPlaylist;
            final String fileName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, fileName);
        } else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a store or
        // expander that the worker thread is still using.
        if ((intent != null) && "com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        // Every intent, CANCEL included, still goes to IntentService to be queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.";
    /**
     * The key under which the status name is stored in shared preferences.
     */
    private static final String TAG_STATUS = "STATUS";
}
