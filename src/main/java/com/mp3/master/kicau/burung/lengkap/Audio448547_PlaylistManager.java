/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can check progress from
 * any component that has a Context. A LOAD reads a file through Playlist.PlaylistStore and, on
 * success, makes the result the static current playlist. An EXPAND rebuilds that current playlist
 * with tracks from four string-array resources and can then save it, while a SAVE writes the
 * current playlist. A CANCEL intent is caught in onStartCommand on the main thread, which flags
 * the running store or expander and stops the service.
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

public class Audio448547_PlaylistManager
extends IntentService
{
  /**
   * Shared by every instance of the service and by static callers; EXPAND and SAVE both act on it,
   * so a successful LOAD or setCurrentPlaylist must have set it first.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * creates and runs these objects.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistStore playlistLoader;
  /**
   * Holds the value setStatus last wrote; the STATUS extra of every error or not-loaded broadcast
   * is read from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio448547_PlaylistManager()
  {
    super("Audio448547_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Builds an explicit LOAD intent for this service; the max age of 0 accepts the saved playlist
    // however old it is.
    Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.LOAD", null, context, Audio448547_PlaylistManager.class);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the read is cancelled or
   * failed. Only a successful read sets FRESH and notifies AudioService. A cancelled read leaves
   * the status at LOADING, and a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null)
    {
      try
      {
        // Taken before the read, so the age is measured from when the load began.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
          return playlist;
        }
        // A non-positive maximum age disables the staleness check.
        long age = currentTime - playlistLoader.timestamp;
        // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before currentTime
        // is stale, and so is one stamped after currentTime, because its age is negative.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = playlistLoader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    // Reads the value setStatus commits; UNKNOWN comes back only when no status has ever been
    // stored, and valueOf throws IllegalArgumentException if the stored text is not a
    // PlaylistStatus name.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager", Context.MODE_PRIVATE);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : fallback;
  }
  
  public static String getActionPrefix()
  {
    return "com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.";
  }
  
  /**
   * Lets other code replace the shared playlist that EXPAND and SAVE act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
    // broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any load store; because the status is SAVING here, onDestroy leaves this store
      // running.
      playlistLoader = new Playlist.PlaylistStore(playlist);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        // An IOException drops out of the if block to the ERROR_SAVING path below; only a
        // successful save returns early.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call made right after this returns the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    // Callers must set the status before calling, because the STATUS extra is taken from the
    // status field.
    Intent localIntent = new Intent();
    localIntent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These checks read the persisted status, not a live service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast sent by the handlers goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; loads and expansions are cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
      playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the filename check, so a missing or empty filename turns LOADING into
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
      // Without the extra the limit defaults to one day; createLoadIntent always sends 0.
      long maxAgeMillis = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A store cancelled mid-read makes loadPlaylist return null with the status still LOADING;
        // this check reports it as CANCELLED_LOADING before the not-loaded branch can. The
        // cancelled flag also catches a cancel that arrived before this load's new store was
        // created.
        if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory("android.intent.category.DEFAULT");
          notLoaded.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", status.name());
          notLoaded.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(notLoaded);
          return;
        }
        if (playlist != null)
        {
          Intent loaded = new Intent();
          loaded.setAction("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loaded.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast is sent, so the new playlist is already in place for
          // receivers.
          currentPlaylist = playlist;
          loaded.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
          loaded.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(loaded);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.EXPAND".equals(action))
    {
      // Stored even when there is no current playlist; in that case it becomes ERROR_EXPANDING at
      // the end of this branch.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // Each id defaults to 0, which is not a valid resource id, so all four extras are
        // required.
        int filesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty-string test; if the save flag is set, savePlaylist then
        // rejects it and reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A cancel that arrived earlier stops the expansion before any resources are read.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.author = playlist.author;
              expander.category = playlist.category;
              expander.description = playlist.description;
              expander.artwork = playlist.artwork;
              // The expander takes author, category, description and artwork from the current
              // playlist before the tracks are added.
              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel during addTracks or build takes precedence over any result, even a non-null
        // one.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // Order on success: the status is set, AudioService is notified, the shared playlist is
          // replaced and the broadcast is sent, and only then does the optional save move the
          // status to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcaster.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // With no current playlist, the error broadcast carries neither a filename nor a playlist
      // id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself; on success it broadcasts PLAYLIST_SAVED with the
      // filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // running job instead of waiting behind it.
    if ((intent != null) && ("com.mp3.master.kicau.burung.lengkap.Audio448547.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service runs onDestroy, which ends the IntentService worker, so intents still
      // queued are not handled.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
