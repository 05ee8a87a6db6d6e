package com.mp3.master.kicau.burung.lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio448542 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback {

  /**
   * Receives the results of SetRingtoneService; it is registered in onStart for exactly these two
   * actions and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass over the playlist that brings each cache entry into line with the disk and
   * with the player; owner must be set before execute, which startCacheTask does. As a raw
   * AsyncTask it passes its result as Object, a Boolean telling onPostExecute whether any entry
   * was written.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * The activity whose playlist, services and list view the task reads from its worker thread;
     * set by startCacheTask right after construction.
     */
    Audio448542 owner;
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
      // Becomes true whenever a cache flag or state is written, so onPostExecute knows to redraw
      // the list; false is returned when nothing was touched.
      boolean changed = false;
      // Without a playlist or a bound cache service no entry is examined and the pass reports no
      // change.
      if ((owner.playlist != null) && (owner.audioCacheService != null)) {
        // Both settings are read once per pass, so every item in the pass is judged by the same
        // storage and auto-download values.
        boolean storageAvailable = CacheSettings.isStorageAvailable(),
                autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With the player bound, the pass also maps live playback onto the current item's entry
        // and re-queues downloads; without it the else branch only re-checks files.
        if (owner.audioService != null) {
          // When the service plays a different playlist, currentItem is AudioItem.empty().
          // samePlaylist also guards every later use of isCurrent.
          boolean samePlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
          AudioItem currentItem =
              samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          // The loop checks isCancelled on every item, so a cancel from onStop stops it between
          // items and leaves the rest untouched.
          for (int i = 0; (i < size) && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = (item.isSameAs(currentItem));
              // Items with no cache entry skip the file checks but can still get a playback state
              // written in the current-item block below.
              if (owner.audioCacheService.containsItem(uri)) {
                CacheItem ci = owner.audioCacheService.getItem(uri);
                // A pinned entry keeps its cache flag only while storage is available and its file
                // still exists.
                if (ci.pinned) {
                  // Storage is tested before the file, so an unmounted card clears the flag even
                  // if the file is still on it; a file that still exists leaves the entry alone.
                  boolean exists = storageAvailable && owner.cachedFileExists(ci.fileName);
                  if (!exists) {
                    owner.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                } else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                  // Update cache from not cached to cached or vice versa. If files were added
                  // from other sources, this will set the cache flag.
                  boolean exists = storageAvailable && owner.cachedFileExists(ci.fileName);
                  // changed is set in both outcomes, even if the flag already matched, so any pass
                  // that meets a DOWNLOADED entry ends with a redraw.
                  if (exists) {
                    owner.audioCacheService.setItemCached(uri, true);
                  }
                  else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
                // Entries still marked PLAYING or STREAMING are reset to STOPPED unless they
                // belong to the service's current item on this same playlist; for example, after
                // the service moves to another playlist every such entry here becomes STOPPED.
                CacheItem.CacheItemState state = ci.state;
                // QUEUED entries go back to the download queue only while auto download is enabled.
                // Live streams and non-cacheable items are never queued.
                if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                  // Only cacheable, non-live items are restarted; a QUEUED live stream keeps its
                  // state.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.startDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheItemState.PLAYING) ||
                         (state == CacheItem.CacheItemState.STREAMING)) {
                  if (!samePlaylist || !isCurrent) {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  }
                }
              }
              // Only a playing or paused service writes a state for the current item here;
              // otherwise the entry keeps whatever the steps above left.
              if (samePlaylist && isCurrent) {
                if (owner.audioService.isPlaying()) {
                  // A service that plays while streaming marks the item STREAMING; one that plays
                  // from a local source marks it PLAYING.
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  }
                  else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                }
                else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no player bound, only the pinned and DOWNLOADED file checks run; playback states
          // and queued downloads are left as they are.
          int size = owner.playlist.size();
          for (int i = 0; (i < size) && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.containsItem(uri)) {
                CacheItem ci = owner.audioCacheService.getItem(uri);
                if (ci.pinned) {
                  boolean exists = storageAvailable && owner.cachedFileExists(ci.fileName);
                  if (!exists) {
                    owner.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                  // Update cache from not cached to cached or vice versa. If files were added
                  // from other sources, this will set the cache flag.
                  boolean exists = storageAvailable && owner.cachedFileExists(ci.fileName);
                  if (exists) {
                    owner.audioCacheService.setItemCached(uri, true);
                  }
                  else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }
    @Override
    protected void onPostExecute(Object result) {
      // doInBackground returns a boolean that Java boxes to Boolean, so this cast matches on every
      // path.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        // The whole list is redrawn because any row's cache state may have changed.
        if (owner.recyclerView != null) {
          RecyclerView.Adapter a = owner.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Turns AudioService broadcasts into UI updates; every broadcast is dropped unless the service
   * is playing this activity's playlist, so playback started from another screen does not move
   * this seek bar or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      // The state arrives as an enum name; PlaybackState.valueOf throws for a name that is not in
      // the enum.
      if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action)) {
        // Update UI
        String text = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
        intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(text)) {
          // Preparing shows the pause button, stops the pause blink and resets the position to
          // 0:00 while the new track loads.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // seekBar is looked up again here because onStop sets the field to null; the title is
          // cleared unless it already shows the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing re-reads duration, position and title through updatePlayerUi before switching
          // the buttons.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused keeps the play button visible and starts blinking the current time as the pause
          // indicator; the other states stop the blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
            break;
          default:
            break;
        }
        // After any state change every row is redrawn so each row's state follows the service;
        // recyclerView is set in onCreate, before the receiver is registered.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
        // Update UI
        if (seekBar != null) {
          // The position shares its unit with the seek bar's maximum, which updatePlayerUi takes
          // from getDuration; a missing extra puts the bar at 0.
          int pos = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked while the service is stopped and the title is not no_track,
        // the same rule as the Stopped case; null or empty text shows no_track.
        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null) &&
              (audioService.getState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title in place.
        String message = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Handles the outcome of load, expand, save and error results from Audio448542_PlaylistManager;
   * the playlist itself is read from the manager's shared static playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old list; it
        // is also true when the service has no playlist yet, e.g. after a fresh bind.
        boolean playing = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().hasSameId(playlist));
        // Modes are read from preferences before the swap so the user's stored choice overrides
        // whatever the loaded file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // A null shared playlist leaves the current list and UI untouched.
        Playlist p = Audio448542_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // showLoadedPlaylist may hand the new list to the service on its own; the setPlaylist
          // below adds to that only in the playing case.
          showLoadedPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is written back through the manager; the expand branch below does not do
          // this because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();

          // When the service had the old list or none, it is switched to the new object so the
          // service and this activity share one instance.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          // Restarts the pause blink the way onServiceConnected does, since updatePlayerUi stops
          // it.
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkRunnable != null) {
                blinkRunnable.start();
              }
            }
          }
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports that no playlist was loaded, the list is rebuilt by expanding
        // the array resources.
        expandPlaylist();
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as the loaded case, but without saving, since expanding already requested
        // a save.
        boolean playing = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio448542_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showLoadedPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The refresh spinner is hidden whether or not a shared playlist was found.
        hideRefreshMenu();
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name outside PlaylistStatus; of the three errors only a
          // failed expand has a visible effect, hiding the spinner so refresh can be tried again.
          PlaylistStatus s = PlaylistStatus.valueOf(status);
          switch (s) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
          }
        }
      }
    }
  }

  /**
   * Last text passed to setTrackTitle; it is saved in the instance bundle and compared with
   * no_track to decide whether a new title may overwrite it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; many paths test it for
   * null because it is absent until the first bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set when the cache service connects; PlaylistCacheTask and the context-menu cache actions fall
   * back to start intents when it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcast manager used for all three receivers, so only broadcasts sent within this app
   * reach them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * A non-null task blocks another run; it is cleared only by onStop, so the task runs once per
   * start.
   */
  private PlaylistCacheTask cacheTask;
  private final static boolean defaultEnabled = true;
  /**
   * Shared by every instance and used only by isParentReachable.
   */
  private final static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();

  /**
   * -1 means the default label has not been fetched yet; onCreate fills it once.
   */
  int listeningLabel = -1;

  /**
   * 1 ringtone, 2 notification, 3 alarm, -1 none. The same number is used as the permission
   * request code, so onRequestPermissionsResult can tell which sound type was asked for.
   */
  private int pendingRingtoneType = -1;

  /**
   * Playlist position of the row the ringtone request refers to, -1 when no request is pending.
   */
  private int pendingItemIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Stores the request as pending, then either sets the sound at once if storage write permission
   * is held, shows a rationale dialog, or asks for the permission directly with the type as
   * request code; the permission result comes back through onRequestPermissionsResult.
   */
  private void checkWritePermissionAndSet(final int ringtoneType, final int itemIndex) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type (1, 2 or 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio448542.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
                break;
              // Any other button value drops the request, the same as Cancel.
              default:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
          }
        };
        // Dismissing the rationale dialog without a button also drops the request.
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            listener, cancelListener);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    }
    else {
      // Permission has already been granted
      switch (ringtoneType) {
        // Maps request type 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
        // other value sets nothing but still clears the pending request below.
        case 1:
          setItemAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAs(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared after the direct path so a later permission result cannot replay this request.
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Player connection: on connect it syncs the UI, gives the service this playlist or adopts the
   * service's copy when the ids match, then runs any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder, otherwise the cast throws; the reference it holds may
      // yield null, which the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      updatePlayerUi();
      // A paused service on this playlist shows the blink right away, since nothing else restarts
      // it after binding.
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkRunnable != null) {
            blinkRunnable.start();
          }
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist p = audioService.getPlaylist();
        // A service with no tracks gets this playlist with auto-play off. If its list has the same
        // id, this activity adopts the service's instance so both share one current index and
        // state. A service playing a different playlist is left alone.
        if ((p == null) || (p.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.hasSameId(p)) {
          // After adopting, the adapter is pointed at the same instance so rows show the service's
          // position.
          playlist = p;
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);

          // Set the adapter.
          PlaylistAdapter a = (PlaylistAdapter) (recyclerView.getAdapter());
          if (a != null) {
            a.setPlaylist(p);
          }
        }
        // Auto-play is run here only when the playlist already existed at connect time; otherwise
        // refreshAdapter runs it once the playlist arrives. This path plays regardless of the
        // service's state, while refreshAdapter first checks it. Both clear the request.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back to
      // the service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Cache connection: on connect it points the service at this activity's cache file and then
   * starts the cache task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Both cache calls run before startCacheTask so the task reads the entries of the selected
      // cache.
      audioCacheService.mergeCache("audio_cache.dat");
      audioCacheService.selectCache("Audio448542_cache.dat");
      startCacheTask();
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // A cache request waiting for the service is dropped along with the connection.
      pendingRequest = null;
    }
  };

  /**
   * True only between onServiceConnected and unbinding or disconnection.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop unbinds; with serviceBound it keeps
   * onStart and playTrack from binding twice while a bind is in flight.
   */
  private boolean bindRequested = false;

  // Defaults to true. Passed to the audio context menu controller
  private boolean ringtoneEnabled = defaultEnabled;
  private boolean notificationEnabled = defaultEnabled;
  private boolean alarmEnabled = defaultEnabled;
  private boolean shareEnabled = defaultEnabled;
  /**
   * Controls whether the share item stays in the options menu and is always shown as an action.
   */
  private boolean shareMenuShown = true;

  /**
   * Request to start the first track; onCreate resets it to false and both auto-play paths clear
   * it after use.
   */
  private boolean autoPlayPending;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it goes back
   * to -1 once used.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheRequestTask pendingRequest;

  /**
   * Item whose track info is being fetched; it is kept across recreation so the lookup can be
   * restarted.
   */
  private AudioItem pendingItem;

  /**
   * Running metadata lookup, if any; it is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  private ItemTask metadataTask;

  /**
   * Stream URI that isNewHtml treats as already looked up, so no new fetch starts for it; it is
   * saved and restored under the "LastBad7Html" key, and volatile makes writes from one thread
   * visible to reads on another.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources need expanding; it makes the activity load, expand and save
   * through the playlist manager instead of building the list directly.
   */
  private boolean playlistExpandable;

  /**
   * Set when a configuration change retains state and reset in onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Keeps the refresh item in the options menu; saved in the bundle.
   */
  private boolean refreshNeeded;
  /**
   * True when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
   * shows it once the item is created.
   */
  private boolean progressWanted;

  /**
   * Refresh menu item, set only while refreshNeeded holds.
   */
  private MenuItem refreshMenuItem;

  /**
   * The list this activity shows. It can be replaced by a playlist-manager broadcast or by the
   * service's instance when the ids match, so it may be the very object the service plays.
   */
  private Playlist playlist;

  private boolean blinkVisible = false;
  /**
   * Each tick flips the current-time view between visible and invisible; the flag flips only while
   * the view exists, and the tick rate is set inside BlinkTimer.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(
    new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    }
  );
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Main-thread handler used to post dialog work from the metadata callbacks.
   */
  private final Handler handler = new Handler();
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Polls the service position and reposts itself every 1000 ms while the service is playing; the
   * chain ends on the first tick after playback stops.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Runs on the main thread through seekBar.postDelayed and simply ends if the service
      // reference has been cleared.
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int pos = audioService.getCurrentPosition();
        // A position of -1 means the service has none, so the time shows 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Stores the first fully visible row (0 when none is, e.g. for an empty list), the playback
   * state name and the current index in this activity's own preferences; refreshAdapter scrolls
   * back to listIndex. commit writes before returning.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
          e.putInt("listIndex", pos);
          if (playlist != null) {
            e.putString("playerState", playlist.playbackState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  /**
   * The view is looked up lazily because onStop and playTrack drop some view references and the
   * controls are inflated from a stub.
   */
  private void setCurrentTime(String str) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(str);
    }
  }

  View trackInfoView;
  int trackInfoScrollY;
  boolean trackInfoShowing;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Shows the pause button only when isPlaying is true and the service plays this playlist; e.g.
   * while the service plays another activity's list the play button stays visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = false;
    if (isPlaying && isPlayingCurrentPlaylist()) {
      playing = true;
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null value other than lastBadHtml; null counts as already seen, so no lookup
   * starts for a null URI.
   */
  private boolean isNewHtml(String html) {
    return ((html != null) && !html.equals(lastBadHtml));
  }

  // Called by the track info helpers: the lookup is over, the dialog scroll starts at the top, and
  // no lock is needed.
  void clearTrackInfoCallback() {
    metadataTask = null;
    pendingItem = null;
  }

  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  void acquireTrackInfoDialogLock() {
  }

  /**
   * False without a cache service or with a null or empty name; otherwise checks the path the
   * cache service maps the name to.
   */
  private boolean cachedFileExists(String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
        new File(audioCacheService.getCachedFilePath(path)).exists();
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; Back or a touch
   * outside goes to cancelListener.
   */
  private void showConfirmDialog(
      String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Asks the user to grant the write-settings permission in the system settings screen; the answer
   * comes back in onActivityResult with request code 50, which then runs the storage-permission
   * step.
   */
  private void checkSettingsPermissionAndSet(final int ringtoneType, final int itemIndex) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen is opened for this app's own package.
                intent.setData(Uri.parse("package:com.mp3.master.kicau.burung.lengkap"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  private Toast toast = null;
  /**
   * One Toast is reused so quick successive messages replace each other's text instead of
   * queueing; null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text == null) || (text.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  private int toolbarColor;

  /**
   * Default tint until applyToolbarTheme picks a color from the theme or toolbar swatch.
   */
  private int primaryColor = 0xdfffffff;

  private int secondaryColor = 0xdfffffff;

  /**
   * Sets primaryColor from the given swatch, or from the toolbar theme's text color when given -1,
   * and makes secondaryColor a dimmed form of it. Primary tints the play, pause, prev and next
   * buttons, the title and both times; secondary tints the shuffle and repeat indicators. With -1
   * and no toolbar theme, primaryColor keeps its previous value.
   */
  private void applyToolbarTheme(int swatchColor) {
    if (swatchColor == -1) {
      int primary_theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (primary_theme != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primary_theme));
        primaryColor = swatchColor;
      }
    }
    else {
      primaryColor = swatchColor;
    }
    // secondaryColor starts equal to primary so it still has a value when the theme attribute is
    // missing.
    secondaryColor = primaryColor;
    int secondary_theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (secondary_theme != 0) {
      secondaryColor =
          ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, secondary_theme), primaryColor);
    }

    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Below API 23 the write-settings permission is not checked, so the result is always true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    // If do not have write settings permission then open the Can modify system settings panel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int rotation = -1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Back from the write-settings screen: with the permission now held and a request still
      // pending, the flow goes on to the storage check; otherwise the request is dropped.
      // resultCode is ignored because the permission is re-checked directly.
      case 50:
        if (canWriteSettings()) {
          if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
            checkWritePermissionAndSet(pendingRingtoneType, pendingItemIndex);
          }
        }
        else {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns the user-visible name of a RingtoneManager sound type; any other type throws
   * IllegalArgumentException, and setItemAs only passes the three handled types.
   */
  private String typeLabel(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * A missing TelephonyManager counts as having telephony, so the ringtone option is hidden only
   * when the phone type is known to be NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and, for ringtones only, that telephony exists. Each failure
   * shows a toast and returns; otherwise SetRingtoneService does the work and reports back through
   * SetRingtoneReceiver.
   */
  private void setItemAs(int itemIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // An out-of-range index yields null here, so a stale row position ends in a toast rather than
    // an exception.
    AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
    if (item == null) {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, typeLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The item, the playlist folder and the sound type travel to the service as intent extras.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Compares playlist ids, not instances, so a reloaded copy of the same list still counts as the
   * one being played.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) &&
            playlist.hasSameId(audioService.getPlaylist());
  }

  /**
   * statusText is updated even when the view cannot be found, so it is kept for the saved instance
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTotalTime(String str) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(str);
    }
  }

  /**
   * Sets the playlist cursor, then validates the index through the adapter; with no adapter or no
   * item at that index nothing is sent. The service gets this list with auto-play off, then a play
   * intent carrying the index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (a != null) ? a.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        // Set the service playlist and initialize it to start playing the current
        // playlist item but in the paused state so it can be started.
        audioService.setPlaylist(playlist);
        // retryCount is reset before every new playlist or play request handed to the service.
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        // Dispatch next to the player.
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        // The index is sent in the intent as well as set on the playlist, so the service knows
        // which track to start.
        playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Dropping titleView makes the next setTrackTitle look the view up again.
        titleView = null;
        // When not yet bound, this binds with the play intent to receive updates; once bound, the
        // UI is refreshed at once.
        if (!serviceBound) {
          // Bind to the player to get the updates.
          bindRequested = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String eventName() {
    String className = "Audio";
    return className.toLowerCase() + "_event";
  }

  /**
   * Puts an empty playlist shell, with name, modes and id, into the manager's shared slot and asks
   * the manager to fill it from the four track array resources and save it as
   * Audio448542_playlist.json. The spinner stays until the expand or error broadcast hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio448542_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio448542/playlist_874716_671315_448542";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name is the id, the same as in the resource-built path in onCreate, so hasSameId
    // matches lists from loading, expanding and building.
    expander.id = getClass().getName();
    Audio448542_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448542_track_files);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448542_track_titles);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448542_track_descriptions);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448542_track_types);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448542_playlist.json");
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshMenu();
  }

  // Runs the cache task once per start, as soon as both the cache service and the list are there.
  private void startCacheTask() {
    // The field is not cleared when the task finishes, so later playlist reloads within the same
    // start do not run it again.
    if ((audioCacheService != null) && (playlist != null) && (cacheTask == null)) {
      cacheTask = new PlaylistCacheTask();
      cacheTask.owner = Audio448542.this;
      cacheTask.execute();
    }
  }

  /**
   * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
   * row, starts the cache task and then handles any pending auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter a = recyclerView.getAdapter();
    // The adapter gets this activity as listener and callback, plus the row layout for this list.
    if (a == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio448542));
    }
    else {
      PlaylistAdapter a2 = (PlaylistAdapter) a;
      if (a2 != null) {
        a2.setPlaylist(playlist);
      }
    }

    // The row comes from savePlaylistState and defaults to 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
    startCacheTask();

    if ((playlist != null) && (audioService != null)) {
      boolean started;
      // A pending autoplay starts only when the service is stopped, or paused on another
      // playlist. In either case the request is used up here.
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
        // Example: with the service paused on this same playlist, isStopped is false and the
        // paused test fails because the lists match, so nothing starts but the request is still
        // used up; the same holds while the service is playing anything.
        started = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (started) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
        started = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (started) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Named preferences file shared by any code using the same name, unlike getPreferences, which is
   * private to this activity; it holds the REPEAT_MODE and PLAYLIST_MODE keys.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", MODE_PRIVATE);
  }

  // Reads RepeatMode from preferences. If no mode can be read, the playlist
  // repeat mode is used.
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      String s = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf throws if the stored name is not a RepeatMode constant.
      mode = Playlist.RepeatMode.valueOf(s);
    }
    if (mode == null) {
      // No preference so use the playlist repeat mode.
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        // Use the default
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String s = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws if the stored name is not a ShuffleMode constant.
      mode = Playlist.ShuffleMode.valueOf(s);
    }
    if (mode == null) {
      // No preference so use the playlist shuffle mode.
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        // Use the default
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Sequential and unknown modes use the dimmed secondary color, shuffle uses primary; only the
   * non-shuffle cases set the drawable, so shuffle keeps the current image and only changes tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF is dimmed, ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both
   * in primary; unknown modes fall back to the dimmed plain icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this playlist and the service's playlist, updates the indicator, stores it
   * under PLAYLIST_MODE and shows the optional message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service list is shuffled on its own only when it is a different object; when both
      // fields hold one instance it has already been shuffled above, so it is not shuffled twice.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
          ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("PLAYLIST_MODE", mode.name());
        e.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Pushes the mode to the service and this playlist, updates the indicator, stores it under
   * REPEAT_MODE and shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("REPEAT_MODE", mode.name());
        e.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  // Hands a loaded playlist to the audio service, keeping the service's current track.
  private void showLoadedPlaylist(Playlist loaded) {
    if ((audioService != null) && (loaded != null)) {
      // With no service playlist there is nothing to carry over, so the loaded list is handed over
      // as-is.
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.checkConsistency();
        // If the service holds this activity's current instance, its state is copied without
        // searching for the track.
        if (!current.isSameInstance(playlist)) {
          // A service playing a different playlist keeps it; the loaded list is not handed over.
          if (!current.hasSameId(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The position is trusted only if the item there is the service's current item;
          // otherwise the item is searched in the loaded list by identity, then by URI. Example:
          // service index 3 pointing at a different item leads to a search of the loaded list.
          if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index not found (-1) leaves the loaded list's own current index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state so the UI shows it as playing or
        // paused.
        loaded.playbackState = audioService.getState();
      }
      // When the method has not returned early, the service ends up with the loaded list.
      audioService.setPlaylist(loaded);
      audioService.retryCount = 0;
    }
  }

  /**
   * Builds the share text for an item. With title T, artist A and year Y it gives "T (A, Y)";
   * album B with no artist gives "T (B)" or "T (B, Y)"; only Y gives "T (Y)". Remote items add a
   * space and the URI, an item with no title uses its URI alone, and the result is always placed
   * in the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details += year;
            }
          }
          else {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          }
          title = details + ")";
        }
        // For a remote item the URI follows the title after one space.
        text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The manager reads the playlist from the shared slot, so it is stored there before the save
   * intent starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.action.SAVE", null,
        this, Audio448542_PlaylistManager.class);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448542_playlist.json");
    Audio448542_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu item's id is the row position, so onContextItemSelected gets the index from
   * getItemId and the action from the group id. Track info appears only for rows that have an
   * item, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add menu options based on the supported restrictions.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio448542_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts its current index, or 0 when there is
      // no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent2 = new Intent(
              audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent2);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent2 = new Intent(
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent2);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this list, previous and next go to the service; otherwise only
        // this list's cursor moves and the rows are redrawn.
        if (isPlayingCurrentPlaylist()) {
          Intent playIntent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(playIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent playIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(playIntent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position set in onCreateItemContextMenu and the group id selects the
   * action; id -1 and unknown groups go to the base class, and handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id != -1) {
      Intent intent;
      switch (menuItem.getGroupId()) {
        case AUDIO_CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              // Codes 1, 2 and 3 are the sound types that checkWritePermissionAndSet and
              // onRequestPermissionsResult map to RingtoneManager constants; without
              // write-settings permission the settings screen is asked for first.
              checkWritePermissionAndSet(1, id);
            }
            else {
              checkSettingsPermissionAndSet(1, id);
            }
          }
          break;
        case AUDIO_CONTEXT_MENU_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkWritePermissionAndSet(3, id);
            } else {
              checkSettingsPermissionAndSet(3, id);
            }
          }
          break;
        case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkWritePermissionAndSet(2, id);
            }
            else {
              checkSettingsPermissionAndSet(2, id);
            }
          }
          break;
        case AUDIO_CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            intent = null;
            String messageForShare = "";
            if (playlist != null) {
              AudioItem item = playlist.getItem(id);
              if (item != null) {
                // The share text is built from the item's metadata, with the default label as a
                // fallback when the result is empty.
                messageForShare = buildListeningText(item);
                if (messageForShare.length() == 0) {
                  messageForShare = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageForShare);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case AUDIO_CONTEXT_MENU_PLAY:
        case AUDIO_CONTEXT_MENU_PLAY_USE_CACHE: {
          playTrack(id);
          eventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Cache and play: the download is handed to the cache service together with a pending play
        // intent, and the cache service is given that intent to start playback.
        case AUDIO_CONTEXT_MENU_CACHE: {
          boolean started = false;
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
              // Wrap a play intent in a pending intent and hand it to the AudioCacheService
              // so playback starts once the download is ready.
              int cacheRequestCode = IdGenerator.next();
              Playlist p = playlist;
              String tempTrackTitle = item.title;
              // The play intent carries the track index, the playlist id, the manager's action
              // prefix and, when known, the title.
              intent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null,
                  this, AudioService.class);
              intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", id);
              intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
              if (p != null) {
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", p.id);
              }
              intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio448542_PlaylistManager.getActionPrefix());
              if ((tempTrackTitle != null) && !tempTrackTitle.isEmpty()) {
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", tempTrackTitle);
              }
              // The playlist load request rides inside the play intent as its own pending intent
              // with a fresh request code.
              Intent loadIntent = Audio448542_PlaylistManager.createLoadIntent(this, "Audio448542_playlist.json");
              intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              // Fresh request codes keep each pending intent separate; with flags 0 an equal
              // existing pending intent would otherwise be returned with its old extras.
              PendingIntent pi = PendingIntent.getService(this, cacheRequestCode, intent, 0);
              if (pi != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, true, pi);
                  started = true;
                }
                else {
                  // With no bound cache service the same request goes as a DOWNLOAD start intent
                  // carrying the auto-play flag and intent.
                  intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
                  intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", pi);
                  startService(intent);
                  started = true;
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          if (started) {
            eventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        // Queues the download without playback; live streams and non-cacheable items are ignored.
        case AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(item.uri);
                return true;
              }
              else {
                intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item.uri);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
                startService(intent);
                return true;
              }
            }
          }
          break;
        }
        // Deletes the cached copy through the bound service, or through a DELETE start intent when
        // it is not bound.
        case AUDIO_CONTEXT_MENU_DELETE_CACHED_COPY: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.uri);
                return true;
              }
              else {
                intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item.uri);
                startService(intent);
                return true;
              }
            }
          }
          break;
        }
        // Cancelling works only through a bound cache service; there is no start-intent fallback.
        case AUDIO_CONTEXT_MENU_CANCEL_PENDING: {
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
              return true;
            }
          }
          break;
        }
        case AUDIO_CONTEXT_MENU_PAUSE: {
          if (audioService != null) {
            // Pause and stop act only on a row of the playlist the service is playing, and only
            // when isCurrentIndex holds for that row.
            boolean samePlaylist = (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id);
            if (samePlaylist) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent intent2 = new Intent(
                  audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(intent2);
              return true;
            }
          }
          break;
        }
        case AUDIO_CONTEXT_MENU_STOP: {
          if (audioService != null) {
            boolean samePlaylist = (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id);
            if (samePlaylist) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              Intent intent2 = new Intent(
                  audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(intent2);
              return true;
            }
          }
          break;
        }
        // For the service's current row this seeks to 0 and sets the item's cache value to 0; for
        // other rows only the cache value is set, which needs the cache service. The list is then
        // redrawn.
        case AUDIO_CONTEXT_MENU_GET_STREAM_ONLY: {
          if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id);
            boolean handled = false;
            if (samePlaylist) {
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemValue(playlist.getUri(id), 0);
              }
              handled = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemValue(playlist.getUri(id), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }
        case AUDIO_CONTEXT_MENU_TRACK_INFO: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              boolean isLive = item.type.isLiveStream();
              // The item is stored first because onPrepareDialog reads pendingItem to start the
              // lookup.
              pendingItem = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then either builds
   * the playlist from resources or asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Show the title controls.
    setToolbarTitle(R.string.Audio448542_activity_title);

    // The controls are inflated from a stub; if inflation yields no view the stub is hidden.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      View controlsInflatedView = controlsStub.inflate();
      if (controlsInflatedView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Define the RecyclerView connected to the adapter
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The RecyclerView's own size does not change with its contents, so it skips relayout when the
    // adapter changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // listeningLabel stays -1 until first assigned, so it is fetched only once per instance.
    if (listeningLabel == -1) {
      listeningLabel = ListeningLabels.getDefaultLabel(this);
    }

    // Restores the track-info and menu state saved in onSaveInstanceState, with the same keys.
    if (savedInstanceState != null) {
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Parse the intent and decide what to do.
    Intent intent = getIntent();
    if (intent != null) {
      // Missing extra gives -1, meaning no auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;
    // When the manager is not already loading, the source depends on expandability; otherwise
    // results from the load already running will arrive by broadcast.
    if (!Audio448542_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio448542_track_types, R.array.Audio448542_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Only use the cached version if track info was being shown or fetched.
        boolean fresh = trackInfoShowing || pendingItem != null;
        // Max age 0 when track info was showing or pending, else 24 * 60 * 60 * 1000 = 86,400,000
        // ms, one day.
        loadPlaylistWithMaxAge(fresh ? 0 : 24 * 60 * 60 * 1000);
        // Wait for the broadcast before refreshing the adapter.
      }
      else {
        // Create the playlist from the pre-expanded array resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Non-expandable lists are built here from all four track arrays and shown at once.
        expander.name = "Audio448542/playlist_874716_671315_448542";
        Playlist.PlaylistExpander withResources = expander
            .fromResources(this, R.array.Audio448542_track_files,
                R.array.Audio448542_track_titles, R.array.Audio448542_track_descriptions,
                R.array.Audio448542_track_types);
        withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withResources.shuffleMode = getShuffleMode();
        withResources.repeatMode = getRepeatMode();
        // Same class-name id as expandPlaylist, so lists from either path compare equal with
        // hasSameId.
        withResources.id = getClass().getName();
        playlist = withResources.build();
        refreshAdapter();
      }
    }
    else {
      // A first launch during a running load still needs the expandable flag; a recreated activity
      // already restored it from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio448542_track_types, R.array.Audio448542_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio448542_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes the initial tint come from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  private static final int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The track-info dialog keeps its view in trackInfoView so onPrepareDialog can fill it; OK and
   * cancel clear trackInfoShowing so the dialog is not brought back after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    trackInfoShowing = false;
                  }
                })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    trackInfoShowing = false;
                  }
                })
              .create();
      }
      // Indeterminate progress dialog shown while metadata is fetched.
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling stops the running lookup and removes the dialog so it is not reused;
                // when no task is running the cancel only closes it.
                if (metadataTask != null) {
                  metadataTask.cancel(true);
                  metadataTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        return pd;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is forced to always appear as an action; the refresh item is kept only while
   * refreshNeeded, and its spinner is shown if progressWanted was set before the item existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWanted) {
        showRefreshMenu();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base-class variant is given the inflater and menu with false as the third argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata lookup and drops the service reference; unbinding itself happens in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = false;

    int id = item.getItemId();
    switch (id) {
      // This menu item only shows a no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
        break;
      // Refresh saves the scroll position first so refreshAdapter can return to it after
      // expanding.
      case R.id.refresh: {
        savePlaylistState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        retval = true;
        break;
      }
      // The shuffle items leave retval false, so the base class also receives the selection.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // The repeat items are handled only when a playlist exists; otherwise the base class gets
      // them.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retval = true;
        }
        break;
      case R.id.share: {
        String s = "";
        // With a prepared service the text is the now-playing text, unless it is empty or
        // no_track, plus the URI for a remote item; otherwise the text is built from this list's
        // current item, and the default label is used when both give nothing.
        if ((audioService != null) && audioService.isPrepared()) {
          String track = audioService.getNowPlayingText();
          if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
            s = getString(R.string.listening_to, track);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (s.length() > 0) {
              s += " ";
            }
            s += item2.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          s = buildListeningText(playlist.getCurrentItem());
        }
        if (s.length() == 0) {
          s = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
        startActivity(intent);

        retval = true;
        break;
      }
      // Stop sends the service's stop action and counts as handled even without a bound service.
      case R.id.stop:
        if (audioService != null) {
          // Order of params is Action, Data, Context, Class
          Intent intent = new Intent(
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        retval = true;
        break;
    }
    if (!retval) {
      retval = super.onOptionsItemSelected(item);
    }
    return retval;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Position and playback state are saved on every pause so a later refreshAdapter can restore
    // the scroll.
    savePlaylistState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the track-info dialog only while it is meant to show. Each of five fields shows its
    // heading, divider and text when non-empty and hides all three otherwise.
    if (id == DIALOG_TRACK_INFO) {
      if (!trackInfoShowing || (trackInfoView == null)) {
        return;
      }
      TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (text != null) {
        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      text = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);
          // Restore the saved scroll position once the view has been laid out.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // For the progress dialog this starts the metadata lookup for pendingItem; with none, an
      // error runnable is posted instead.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams are fetched through Downloader unless the URI equals lastBadHtml, in which
        // case empty stream info is shown at once.
        if (item.type.isLiveStream()) {
          // A stream URI whose last lookup failed is not fetched again, and the dialog shows empty
          // info instead.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            Downloader downloader = new Downloader(new Audio448542ResultListener(this, item));
            metadataTask = downloader;
            downloader.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, StreamStatus.empty());
          }
          return;
        }
        pendingItem = item;
        Audio448542TrackInfoCallback listener2 = new Audio448542TrackInfoCallback(this, item);
        // Asset items are read through an AssetFileDescriptor; other items are read from their URI
        // by FileMetadataTask.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener2);
          metadataTask = assetTask;
          try {
            String assetPath = item.uri;
            String folder = playlist.folder;
            // The asset path is the item URI under the playlist folder, e.g. folder "f" and URI
            // "a.mp3" give "f/a.mp3".
            if ((folder != null) && !"".equals(folder)) {
              assetPath = folder + "/" + assetPath;
            }
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio448542ShowInfoRunnable(this, item));
            }
          }
        }
        else {
          FileMetadataTask fileTask = new FileMetadataTask(listener2);
          metadataTask = fileTask;
          fileTask.execute(new String[]{item.uri});
        }
      }
      else if (handler != null) {
        handler.post(new Audio448542ErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the shuffle and repeat radio items that match the stored modes; unknown repeat modes
   * leave the off item checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleModeMenu = item.getSubMenu();
      if (shuffleModeMenu != null) {
        MenuItem mode = shuffleModeMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (mode != null) {
          mode.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatModeMenu = item.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem mode = repeatModeMenu.findItem(id);
        if (mode != null) {
          mode.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1 to 3 come from checkWritePermissionAndSet; a cancelled request gives empty
    // arrays and sets nothing.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared on every result, granted or not, including codes passed to
    // the base class.
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a fresh
    // expand, and a SAVED one reloads the file if it is at most a day old.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio448542_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Load playlist if it was saved at stop but not older than 24-hours.
        loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is handing state over a configuration change; onPause clears the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The item of a running lookup is saved so onCreate can restart it after recreation.
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll is read from the live view only while the dialog is showing; otherwise the last
    // stored value is saved.
    if (trackInfoShowing && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressWanted);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds to the player and cache services unless already bound or binding, registers the three
   * local receivers, then refreshes the controls; each receiver field is checked first so a
   * repeated start does not register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Player type is re-read from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to LocalService
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Order of parameters is Action, Data, Context, Class
      Intent intent = new Intent(
          "com.mp3.master.kicau.burung.lengkap.audio.action.START", null,
          this, AudioService.class);
      // The player is bound with the START action and player type 0.
      intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache bind has no request flag, so only an established connection blocks a second bind.
    if (!cacheBound) {
      bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Updates the controls from whatever state is known now; the connection callback updates them
    // again once bound.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the expandable list unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio448542_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling and clearing the task lets startCacheTask run it again after the next start.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // This will only stop UI feedback from the playlist. We don't want to stop the service.
    if (serviceBound || bindRequested) {

      // Unbinding also happens when only a bind was requested, because bindService had already
      // been called.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are removed so nothing updates this activity's views while it is stopped.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Set the activity view references to null.
    titleView = null;
    // The seek bar reference is dropped, so the progress poll finds no bar and no longer touches
    // the view.
    seekBar = null;
    hideRefreshMenu();
    // The connection callback starts the blink again after the next start.
    stopBlinking();
  }

  /**
   * Colors the bottom controls with the toolbar swatch when one is given and re-tints them with
   * the primary color.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultSwatchColor, int primary) {
    if (defaultSwatchColor != -1) {
      toolbarColor = defaultSwatchColor;
      LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (bottomLayout != null) {
        bottomLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(primary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Acts only when the time view has been found; making it visible again means a stop during the
   * hidden phase does not leave the time invisible.
   */
  private void stopBlinking() {
    if ((blinkRunnable != null) && (currentTimeView != null)) {
      blinkRunnable.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Re-finds the seek bar on each call. When the service plays this playlist the bar is enabled,
   * filled from a prepared player and polled while playing; otherwise the bar, times, title and
   * buttons are reset and the list is redrawn.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when the view is missing, no text is stored or it still
          // shows no_track, so error messages stay visible.
          if ((titleView == null) || (statusText == null) ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String text;
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            text = TimeFormatter.format(pos);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          pos = audioService.getDuration();
          // A duration of -1 shows 0:00 as the total time.
          text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
          setTotalTime(text);
          // Starts the once-per-second position poll.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service is playing this playlist; the time
            // label follows the drag either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Buttons follow the service's current playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // Set the audio state.
        seekBar.setEnabled(false);
        // With another playlist or no service the controls are disabled and show the no_track
        // title.
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        // Set the activity state.
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Removes the spinner and clears progressWanted so it is not shown when the menu is next
   * created.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWanted = false;
  }

  /**
   * Shows the spinner on the refresh item, or, when the item does not exist yet, sets
   * progressWanted so onCreateOptionsMenu shows it later.
   */
  private void showRefreshMenu() {
    boolean show = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
    else {
      // Item is not yet initialized; we need it to be shown when
      // it is created.
      show = true;
    }
    progressWanted = show;
  }

  /**
   * Asks the manager to load Audio448542_playlist.json if it is no older than age milliseconds;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long age) {
    Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448542.PlaylistManager.action.LOAD", null,
        this, Audio448542_PlaylistManager.class);
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448542_playlist.json");
    intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    startService(intent);
  }

  /**
   * Ends the lookup and posts the dialog update to the main thread, so it may be called from the
   * lookup's own thread.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String s;
          // With stream info, the title gains the song title after a blank line, and the shoutcast
          // field lists online state, listener counts and bitrate; without it only the item title
          // is used.
          if ((info != null) && (info != StreamStatus.empty())) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + eol + eol + info.getSongTitle() :
                item.title;
            // A streamStatus of 0 shows the offline text; any other value shows online.
            String onlineStatus = getString(
                info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            s = onlineStatus + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            s = "";
          }
          trackInfoShoutcast = s;
          // Stream info has no artist, album or year, so those fields are emptied and their rows
          // are hidden in onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // The showing flag must be set before showDialog, because onPrepareDialog returns early
          // while it is false.
          trackInfoShowing = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Context menu group ids.
  private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
  private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
  private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
  private static final int AUDIO_CONTEXT_MENU_CACHE = 11;
  private static final int AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
  private static final int AUDIO_CONTEXT_MENU_CANCEL_PENDING = 13;
  private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
  private static final int AUDIO_CONTEXT_MENU_PLAY_USE_CACHE = 15;
  private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
  private static final int AUDIO_CONTEXT_MENU_STOP = 17;
  private static final int AUDIO_CONTEXT_MENU_GET_STREAM_ONLY = 18;
  private static final int AUDIO_CONTEXT_MENU_DELETE_CACHED_COPY = 19;
}
