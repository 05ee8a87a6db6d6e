/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome goes out as a local broadcast, and a status name is stored in private
 * SharedPreferences so other components can query it through getStatus and the
 * isLoading/isSaving/isExpanding helpers. The loaded or expanded playlist is kept in a static
 * field read through getPlaylist. A CANCEL intent is caught in onStartCommand, which marks the
 * running store or expander cancelled; onHandleIntent checks those flags after each stage.
 * Expanding needs a current playlist already set by a load or setPlaylist.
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

public class Audio448540_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so every instance of the service in the process sees the same playlist, as do callers
   * of getPlaylist and setPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio448540_PlaylistManager() {
    super("Audio448540_PlaylistManager");
  }

  /**
   * The max age is set to 0, which makes loadPlaylist skip the staleness check, so a stored
   * playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.LOAD", null, ctx, Audio448540_PlaylistManager.class);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the store fails, is cancelled, is stale or the file is missing, and leaves
   * the reason in status. On success it marks FRESH and notifies AudioService before
   * onHandleIntent sends the loaded broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    this.store = new Playlist.PlaylistStore();
    if (this.store == null) return null;
    try {
      long curDateTimeMillis = System.currentTimeMillis();
      this.store.load(this, filename);
      if (this.store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      if (this.store.isCancelled() || this.store.isFailed()) return null;
      // A negative age means the stored timestamp lies in the future, which is also treated as
      // stale. For example, with a one-day max age, a store saved 25 hours ago has an age of
      // 90000000 ms and is STALE.
      long storeAge = curDateTimeMillis - this.store.timestamp;
      if (maxAge > 0) {
        if (storeAge < 0 || storeAge > maxAge) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      Playlist playlist = this.store.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e1) {
      // The exception handlers only set the field; the setStatus call after them persists
      // whichever status was chosen.
      this.status = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e2) {
      e2.printStackTrace();
      this.status = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(this.status);
    return null;
  }

  /**
   * Reads the persisted name instead of the instance field, so it works from any context without a
   * handle to the service. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() { return "com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager."; }

  static void setPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * A null playlist or an empty filename is reported as ERROR_SAVING with an error broadcast.
   * Otherwise the status moves SAVING to SAVED, and a PLAYLIST_SAVED broadcast carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistStore(playlist);
    if (this.store == null) return;
    try {
      this.store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();
      intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so getStatus sees the new value as soon as this returns; this
   * runs on the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = this.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the failure status first.
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist() { return currentPlaylist; }

  /**
   * EXPANDING counts as loading and also as saving in the two helpers below.
   */
  static boolean isExpanding(ContextWrapper ctx) { return getStatus(ctx) == PlaylistStatus.EXPANDING; }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running store is marked cancelled only when the status is not SAVING; a running
    // expander is cancelled in either case.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
        this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;

    final String action = intent.getAction();
    if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
      //Max Age: 24 hours = 86400000 milliseconds.
      long maxAge = intent.getLongExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
        return;
      }

      Playlist playlist = null;

      playlist = loadPlaylist(filename, maxAge);
      // The cancel flags are checked after loading returns, so a cancel overrides even a
      // successful load with CANCELLED_LOADING.
      if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(filename, null);
        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static field is set before the broadcast goes out, so receivers that call
          // getPlaylist get the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Expanding builds on the current playlist; without one it ends with ERROR_EXPANDING.
      Playlist old_playlist = currentPlaylist;

      String playlistId = null;
      if (old_playlist != null) {
        playlistId = old_playlist.id;
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }

      // The resource ids default to 0, so a caller must supply all four for getStringArray to find
      // the arrays.
      int filesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // Saving after expansion is only considered when the filename is not empty. A missing
      // filename passes this check and then ends in savePlaylist as ERROR_SAVING.
      if (!"".equals(filename)) {
        saveAfterExpanding = intent.getBooleanExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }

      Playlist playlist = null;

      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, old_playlist.id);
        return;
      }
      else if (old_playlist != null) {
        Resources resources = this.getResources();
        if (resources == null) playlist = null;
        else {
          // The new playlist keeps the old id, name and metadata, and its tracks come from four
          // parallel resource arrays.
          this.expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] names = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            this.expander.description = old_playlist.description;
            this.expander.author = old_playlist.author;
            this.expander.category = old_playlist.category;
            this.expander.artwork = old_playlist.artwork;
            playlist = this.expander.addTracks(files, names, descriptions, types).build();
          }
        }
      }
      // Cancellation is checked again after the build, so a cancelled expander discards the
      // result.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the new playlist before currentPlaylist is replaced and the expanded
        // broadcast is sent.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          this.savePlaylist(playlist, filename);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
      }
    }
    else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.SAVE".equals(action)) {
      // SAVE writes whatever the shared current playlist holds at this moment.
      setStatus(PlaylistStatus.SAVING);

      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME");
      this.savePlaylist(playlist, filename);
    }
    else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a store
      // or expander that onHandleIntent is still running. The cancelled flag stays set for the
      // rest of this instance's life.
      if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.store != null) {
          this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // The super call still queues the intent, which is how CANCEL also reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}
