/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to action
 * intents, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in memory and in shared preferences, so the static helpers can query progress from any
 * context. The static currentPlaylist links the actions: a successful load or expand replaces it,
 * expand reads it as its source, and save writes it out. Cancel intents are handled in
 * onStartCommand rather than in the queue, so they can flag the store or expander of a job that is
 * already running.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448545_PlaylistManager extends IntentService {

    /**
     * Root for every action and broadcast name; PREF_NAME is derived from it as well.
     */
    private static final String ACTION_PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * The prefix without its last character, the trailing '.', names the preferences file that
     * setStatus and loadStatus share.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; only onHandleIntent and setCurrentPlaylist assign
     * it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced on each load and save, so onStartCommand and onDestroy can mark whichever store is
     * current as CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so a new status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio448545_PlaylistManager() {
        super("Audio448545_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, whereas a load intent
     * without this extra defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context packageContext, String loadFilename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, packageContext,
                Audio448545_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, loadFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the store is cancelled, failed, stale, missing or unreadable. A cancel
     * leaves the status unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, loadFilename);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() ||
                        playlistLoader.isFailed()) {
                    return loadedPlaylist;
                }
                // Example: with maxAgeMillis 86,400,000 and a store written 90,000,000 ms ago, the
                // playlist is stale; a timestamp in the future gives a negative age and also
                // counts as stale.
                long playlistAgeMillis = now - playlistLoader.timestamp;
                // A non-positive max age accepts a playlist of any age.
                boolean isPlaylistStale =
                        ((maxAgeMillis > 0) &&
                        ((playlistAgeMillis < 0) ||
                        (playlistAgeMillis > maxAgeMillis)));
                if (isPlaylistStale) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // loaded broadcast.
                loadedPlaylist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads only the persisted status, so it works without a running service. It returns UNKNOWN
     * when nothing has been stored yet, and it relies on setStatus having written a valid enum
     * name, since valueOf throws on any other string.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status =
                        PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Without both, it goes straight to
     * ERROR_SAVING and sends an error broadcast whose filename may be null. On success it sets
     * SAVED and broadcasts the filename; an IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader so that onDestroy can see it, although onDestroy leaves it
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
        }
    }

    /**
     * Uses commit instead of apply so the write finishes before the next step, and a loadStatus
     * call from elsewhere sees the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two that follow compare against the persisted status, so they reflect
     * the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so onHandleIntent relies on onCreate having
        // run first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is never cancelled on destroy; a load store is marked CANCELLED
        // only while it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isPending() ||
                    playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, fits in an int
                // before it is widened to long.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (24 * 60 * 60 * 1000));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a cancel that arrives during the load
                // overrides whatever status loadPlaylist set and reports CANCELLED_LOADING.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                                   null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; a stale, missing or
                        // failed load leaves it as it was.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by an earlier load, expand or
                // setCurrentPlaylist; otherwise it ends in ERROR_EXPANDING with no ids.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                    return;
                }
                // The four resource ids default to 0, which is not a valid resource, so callers
                // must supply all of them or getStringArray will throw
                // Resources.NotFoundException.
                int newFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int newTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int newDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int newTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // False for an empty filename. A null filename passes this test, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        (intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   originalPlaylist.id);
                    return;
                } else if ((originalPlaylist != null)) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the original id and name, so listeners that match on
                        // the playlist id still match after expansion.
                        playlistExpander =
                                new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] newFiles =
                                    resources.getStringArray(newFilesResId);
                            String[] newTitles =
                                    resources.getStringArray(newTitlesResId);
                            String[] newDescriptions =
                                    resources.getStringArray(
                                    newDescriptionsResId);
                            String[] newTrackTypes =
                                    resources.getStringArray(
                                    newTrackTypesResId);
                            // Metadata is copied from the original so the expanded playlist keeps
                            // the same id, name, description, artwork, category and author.
                            playlistExpander.description =
                                    originalPlaylist.description;
                            playlistExpander.artwork =
                                    originalPlaylist.artwork;
                            playlistExpander.category =
                                    originalPlaylist.category;
                            playlistExpander.author =
                                    originalPlaylist.author;
                            // The four arrays are passed to addTracks as parallel lists, matched
                            // by index.
                            expandedPlaylist =
                                    playlistExpander.addTracks(newFiles,
                                    newTitles, newDescriptions,
                                    newTrackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that lands while tracks are being added throws
                // away the built playlist.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   originalPlaylist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Order: the status becomes EXPANDED, AudioService is notified,
                    // currentPlaylist is replaced and the broadcast is sent, then an optional save
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist,
                                     filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   originalPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, where it is skipped if the
                // inputs are invalid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, while onHandleIntent would see it only after the queued jobs have finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // onDestroy cancels the loader and expander again if either is still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
