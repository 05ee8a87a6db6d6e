/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, and reports each
 * outcome to other components through local broadcasts. Each job's progress is written as a status
 * name into private shared preferences, so static helpers can answer whether a load, save or
 * expansion is under way without a service instance. Load and expand jobs put their result in a
 * static shared playlist, and expand and save jobs read their input from it, so a load or a
 * setSharedPlaylist call must come first. A cancel request arrives on the main thread while a job
 * runs, and marks the current store or expander as cancelled.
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

/**
 * Each job is started by an intent whose action picks load, save or expand. Extras under the
 * EXTRA_PREFIX keys carry the parameters, and the outcome comes back as one of the BROADCAST_*
 * actions.
 */
public class Audio448542_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.";
    /**
     * Name of the preferences file that holds only the status entry under PLAYLIST_STATUS_ID.
     */
    private static final String PREFERENCES_NAME = "com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * BROADCAST_ERROR covers empty input, cancellation and expand or save failures, and it always
     * carries the status name, so receivers can tell these cases apart.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String PLAYLIST_STATUS_ID = "STATUS";
    /**
     * The filename extra serves all three jobs and is echoed back in the load, save and error
     * broadcasts.
     */
    static final String LOAD_PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less means the load accepts a playlist of any age.
     */
    static final String LOAD_PLAYLIST_MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String PLAYLIST_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    /**
     * The four resource ids name string arrays that are read in parallel as track files, titles,
     * descriptions and types.
     */
    static final String EXPAND_PLAYLIST_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXPAND_PLAYLIST_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXPAND_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Reads the persisted status, so the answer reflects the most recent status written by any
     * worker run and not only a live one. EXPANDING counts as loading, so during an expansion this
     * and isSavingOrExpanding both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean isLoading;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        switch (playlistStatus)
        {
            case LOADING:
            case EXPANDING:
                isLoading = true;
                break;

            default:
                isLoading = false;
                break;
        }
        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isSavingOrExpanding;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        switch (playlistStatus)
        {
            case SAVING:
            case EXPANDING:
                isSavingOrExpanding = true;
                break;

            default:
                isSavingOrExpanding = false;
                break;
        }
        return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PLAYLIST_STATUS_ID))
            {
                status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_ID, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Written by successful load and expand jobs, and read as the input of expand and save jobs.
     * It is the only path by which a loaded playlist reaches those later jobs.
     */
    private static Playlist sharedPlaylist = null;
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * The volatile fields are written by the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread. Without volatile, a cancel might not be seen by the
     * running job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set only by a cancel intent, and checked by the load and expand branches after their work is
     * done.
     */
    private volatile boolean cancelled;

    /* Used to send broadcasts. */
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a playlist built from this
     * intent loads whatever its timestamp. Without the extra, the default is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio448542_PlaylistManager.class);
        intent.putExtra(LOAD_PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(LOAD_PLAYLIST_MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Keeps the in-memory status, which broadcasts read, in step with the persisted one, which the
     * static helpers read.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Store the value into a shared preference.

        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_STATUS_ID, newStatus.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows the call is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio448542_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status field holds whatever the caller last passed to updateStatus, such as
        // ERROR_SAVING or CANCELLED_EXPANDING, and this is how receivers learn why the job failed.
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

        if (filename != null)
        {
            intent.putExtra(LOAD_PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get local broadcast manager to broadcast messages
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the store is left untouched, so only a load's store is
        // marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isPending() || playlistStore.isRunning())
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }
    public Audio448542_PlaylistManager()
    {
        super("Audio448542_PlaylistManager");
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so load,
     * expand and save jobs never overlap. A cancel intent also reaches this method after
     * onStartCommand, but it matches no branch and does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(LOAD_PLAYLIST_FILENAME_EXTRA);
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, and it applies only when the
                // caller sent no max-age extra.
                final long maxAge = intent.getLongExtra(LOAD_PLAYLIST_MAX_AGE_EXTRA, 1000 * 60 * 60 * 24); // Not older than a day
                if ((filename == null) || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING through an error broadcast even if a playlist came back.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistBuilder != null) && playlistBuilder.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so receivers
                        // that react to PLAYLIST_LOADED can read it through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        intentToBroadcast.putExtra(LOAD_PLAYLIST_FILENAME_EXTRA, filename);
                        intentToBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcaster.sendBroadcast(intentToBroadcast);
                    }
                }
                else
                {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra tells
                    // receivers which.
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

                    intentToBroadcast.putExtra(LOAD_PLAYLIST_FILENAME_EXTRA, filename);

                    broadcaster.sendBroadcast(intentToBroadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist held in the shared slot. If nothing has been
                // loaded or set, the job ends with ERROR_EXPANDING and an error broadcast that
                // carries no id.
                final Playlist playlist = getSharedPlaylist();

                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;

                    // Ids default to 0 when an extra is missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. Callers must
                    // therefore supply all four ids.
                    final int filesResourceId = intent.getIntExtra(EXPAND_PLAYLIST_FILES_RES_ID_EXTRA, 0);
                    final int titlesResourceId = intent.getIntExtra(EXPAND_PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXPAND_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(LOAD_PLAYLIST_FILENAME_EXTRA);
                    // Saving after expansion is honoured only when the boolean extra is true and
                    // the filename is not empty. The save then writes to that same filename.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The builder is kept in a field, not a local, so that a cancel intent
                            // or onDestroy can reach it while addTracks and build run.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder != null)
                            {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.artwork = playlist.artwork;
                                // The expanded playlist keeps the original id, name, description,
                                // author, category and artwork. Only the track list comes from the
                                // four resource arrays.
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that lands during addTracks or build
                    // reports CANCELLED_EXPANDING instead of a result.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the broadcast and
                        // before the shared slot is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            intentToBroadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                            broadcaster.sendBroadcast(intentToBroadcast);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING, and then to
                        // SAVED or ERROR_SAVING. It also sends its own broadcast after EXPANDED
                        // has been sent.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // SAVING is set before the filename is validated. savePlaylist then sets it again,
                // or turns it into ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(LOAD_PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * This runs on the main thread, which is why a cancel can take effect while onHandleIntent is
     * busy with a job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null))
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL_ACTION.equals(action))
            {
                // Both the store and the builder are marked, because a load uses the store and an
                // expansion uses the builder. Either one may be the job that is currently running.
                cancelled = true;
                /*-----------------------------------------------------
                * Mark any running load or expansion as cancelled
                * and stop the service.
                *-----------------------------------------------------
                */
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed to IntentService so that its start bookkeeping happens. The
        // cancel action is then ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check, and null
     * otherwise. The status it leaves, FRESH, STALE, NOT_FOUND or ERROR_LOADING, tells the caller
     * which case happened. If the store was cancelled, the status stays LOADING and the caller's
     * cancel check handles it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The clock is read before loading, so time spent loading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
                {
                    long ageOfPlaylist = now - playlistStore.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp two hours old, the age
                    // is 7,200,000, which is within the limit, so the result is FRESH. A timestamp
                    // later than now gives a negative age, which counts as STALE unless maxAge is
                    // zero or less.
                    if ((maxAge <= 0) || ((ageOfPlaylist >= 0) && (ageOfPlaylist <= maxAge)))
                    {
                        result = playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.isFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Validates the input first: a null playlist, a null filename or an empty filename ends the
     * job with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // The store is assigned to the field so that onDestroy can see it. onDestroy skips it
        // while the status is SAVING.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore != null)
        {
            try
            {
                // SAVED and the saved broadcast happen only if save returns without an
                // IOException. Any IOException leads to the error path below.
                playlistStore.save(this,filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(Audio448542_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                intentToBroadcast.putExtra(LOAD_PLAYLIST_FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(intentToBroadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
