/*
 * Shows one screen's audio playlist and drives its playback through a bound AudioService, with an
 * AudioCacheService tracking downloaded and cached copies of the tracks. onCreate either builds
 * the playlist straight from resource arrays or asks Audio448568_PlaylistManager to load or expand
 * it, and the manager answers through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers the receivers, and onStop undoes all of that in
 * reverse. The connection callbacks hand currentPlaylist to the player, run any pending auto-play
 * and start a CacheSyncTask. The receivers then keep the seek bar, time labels, title and
 * play/pause buttons in step with the service. Setting a ringtone passes through the
 * write-settings screen and the storage permission, with pendingRingtoneType and pendingTrackIndex
 * carrying the request from one step to the next.
 */
package com.mp3.master.kicau.burung.lengkap;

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
import android.text.format.DateUtils;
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

public class Audio448568 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback
{
  private static boolean enabled = true;
  /**
   * Static, so every instance of this screen shares one helper. isParentReachable asks it with the
   * key "material".
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  /**
   * Set only by onToolbarSwatchReady when a real background colour (not -1) arrives, and then
   * painted behind the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored across recreation, and it is compared with the no_track string to decide whether a
   * title may be overwritten or cleared.
   */
  private String statusText;
  /**
   * Set by audioConnection once the service binds, and set to null in onDestroy. Until then most
   * callers skip their work because of null checks, so the UI shows the "no track" state.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True from the moment cacheConnection connects until it disconnects or onStop unbinds. onStart
   * binds again only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Holds at most one sync. startCacheSync creates a task only while this is null, and only onStop
   * cancels it and sets it back to null.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog's ScrollView. It is saved while the dialog is showing
   * and restored by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by fillTrackInfo, saved and restored through the instance
   * state, and shown by onPrepareDialog. A null or empty value hides that whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3) and cleared when the result
   * is shown or the lookup is cancelled. Because it is saved as a Parcelable, onCreate can tell
   * that a lookup was under way.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running metadata lookup (Downloader, AssetMetadataTask or FileMetadataTask). The progress
   * dialog's cancel listener and onDestroy cancel it through this reference.
   */
  ItemTask itemTask;
  /**
   * A URI that isNewHtml compares against. When a live stream's URI equals it, dialog 3 shows the
   * info with an empty StreamStatus and makes no network request. It is volatile, so a write from
   * another thread is seen by the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through the manager service (load, expand, save). False when
   * onCreate builds it directly from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * Requests that track 0 start once both the playlist and the service are ready. The connection
   * callback and refreshList each clear it after acting on it.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item. onCreateOptionsMenu sets it only while needRefresh holds, and
   * otherwise it stays null and the refresh animation has nothing to change.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation asked for before the options menu existed. onCreateOptionsMenu
   * replays it, and it is kept across recreation.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether the refresh item stays in the options menu. It is true for expandable
   * playlists and is saved in the instance state.
   */
  private boolean needRefresh;
  /**
   * True while the track-info dialog is meant to be visible. The dialog's OK and cancel listeners
   * clear it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by this screen. When its id matches the service's playlist, the connection
   * callback may replace it with the service's own instance, and PlaylistManagerReceiver replaces
   * it after a load or expand.
   */
  private Playlist currentPlaylist;
  private CacheRequestTask cacheRequest;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate sets ListeningLabels.getDefaultLabel. It is used in share text when nothing
   * better describes the track.
   */
  int listeningLabel;
  /**
   * Ringtone request waiting on a permission step. It holds 1 (ringtone), 2 (notification) or 3
   * (alarm), and -1 means none is pending.
   */
  private int pendingRingtoneType;
  /**
   * Playlist position for the pending ringtone request, or -1 when none is pending.
   */
  private int pendingTrackIndex;
  private PlayerType playerType;
  private Toast toast;
  /**
   * Both colours are overwritten by applyThemeColor, which onCreate calls last. Active tints the
   * controls and enabled modes, and inactive is the dimmed tint for modes that are off.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBound is set by the connection callback. serviceBinding is set when bindService is
   * called and is reset only in onStop. onStart binds only when both are false, and onStop unbinds
   * when either is true.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuEnabled;
  /**
   * Phase of the pause blink. The current-time label is shown on ticks where this is true and
   * hidden otherwise, and the value flips on each tick.
   */
  private boolean blinkOn;
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It wins over
   * autoPlayFirstTrack and is reset to -1 once it has been used.
   */
  private int autoPlayTrack;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinkTimer;
  /**
   * Posted on the seek bar and re-posts itself every 1000 ms while the service reports playing, so
   * pausing or stopping ends the loop.
   */
  private Runnable progressUpdater;
  
  /**
   * Only sets defaults and creates the callbacks here. The views and services are attached later
   * in onCreate and onStart.
   */
  public Audio448568()
  {
    this.listeningLabel = -1;
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.shareMenuEnabled = true;
    this.blinkOn = false;
    // Created on the thread that constructs the activity, the main thread. showTrackInfo posts its
    // dialog work through it.
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        // The binder wraps a reference to the service, and the null checks that follow allow for
        // get() returning null.
        Audio448568.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        Audio448568.this.serviceBound = true;
        Audio448568.this.updatePlaybackUi();
        // After a rebind while the service is paused on this playlist, the paused-time blink
        // starts again.
        if ((Audio448568.this.audioService != null) && (Audio448568.this.isPlayingCurrent()) && (Audio448568.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          Audio448568.this.startBlink();
        }
        // The service playlist is handled in three cases. With no playlist or an empty one, the
        // service takes ours. With the same id, this screen adopts the service's instance so both
        // sides share one object. With a different id, the service is left playing its own list.
        if ((Audio448568.this.currentPlaylist != null) && (Audio448568.this.audioService != null))
        {
          Playlist localPlaylist = Audio448568.this.audioService.getPlaylist();
          if ((localPlaylist == null) || (localPlaylist.size() == 0))
          {
            Audio448568.this.audioService.setPlaylist(Audio448568.this.currentPlaylist);
            Audio448568.this.audioService.retryCount = 0;
            Audio448568.this.audioService.setAutoPlay(false);
          }
          else if (Audio448568.this.currentPlaylist.hasSameId(localPlaylist))
          {
            // Swapping in the service's instance keeps index and playback-state changes made by
            // the service visible to this list. The adapter is pointed at the same object.
            Audio448568.this.currentPlaylist = localPlaylist;
            Audio448568.this.audioService.retryCount = 0;
            Audio448568.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio448568.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
          // Auto-play runs at most once. autoPlayTrack wins, and both requests are cleared after
          // either one fires.
          if (Audio448568.this.autoPlayTrack >= 0)
          {
            Audio448568.this.playTrack(Audio448568.this.autoPlayTrack);
            Audio448568.this.autoPlayTrack = -1;
            Audio448568.this.autoPlayFirstTrack = false;
          }
          else if (Audio448568.this.autoPlayFirstTrack)
          {
            Audio448568.this.playTrack(0);
            Audio448568.this.autoPlayFirstTrack = false;
          }
        }
        Audio448568.this.updateModeIcons();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Audio448568.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        Audio448568.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        Audio448568.this.cacheBound = true;
        // Merges the shared "audio_cache.dat" into the service, then selects this screen's own
        // cache file. Both calls run before startCacheSync, so the sync sees the state they set
        // up.
        Audio448568.this.cacheService.mergeCache("audio_cache.dat");
        Audio448568.this.cacheService.selectCache("Audio448568_cache.dat");
        Audio448568.this.startCacheSync();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Audio448568.this.cacheBound = false;
        // A later cache connection begins with no outstanding request.
        Audio448568.this.cacheRequest = null;
      }
    };
    
    // Makes the current time blink while playback is paused
    this.blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (Audio448568.this.currentTimeView != null)
        {
          // Example of the toggle: with blinkOn false the label is hidden and blinkOn becomes
          // true, and the next tick shows it again.
          Audio448568.this.currentTimeView.setVisibility(Audio448568.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
          Audio448568.this.blinkOn = (!Audio448568.this.blinkOn);
        }
      }
    });
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run() {
        // Stops the loop quietly once the service reference has been cleared, for example after
        // onDestroy.
        if (Audio448568.this.audioService == null) {
          return;
        }
        if (Audio448568.this.seekBar != null)
        {
          int currentPosition = Audio448568.this.audioService.getCurrentPosition();
          // getCurrentPosition returns -1 when there is no position. That value still goes to the
          // seek bar, but the label shows "0:00" instead of formatting -1.
          if (currentPosition != -1)
          {
            Audio448568.this.seekBar.setProgress(currentPosition);
            Audio448568.this.setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            Audio448568.this.seekBar.setProgress(currentPosition);
            Audio448568.this.setCurrentTime("0:00");
          }
          // Posting only while playing means a pause stops the updates. updatePlaybackUi posts the
          // runnable again when playback is next seen as playing.
          if (Audio448568.this.audioService.isPlaying()) {
            Audio448568.this.seekBar.postDelayed(Audio448568.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Builds "title (artist, album, year)" with empty parts and their commas left out, then appends
   * the URI for remote items. Example: title "Song", no artist, album "A", year "1999" gives "Song
   * (A, 1999)". Remote with URI "u", it gives "Song (A, 1999) u". With no title only the URI is
   * used, and with neither the description is empty. The result is always formatted through the
   * listening_to string.
   */
  private String getListeningText(AudioItem paramAudioItem)
  {
    String trackDescription = "";
    if (paramAudioItem != null)
    {
      String text = paramAudioItem.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        
        boolean hasAlbum = (album != null) && (album.length() > 0);
        
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses are added only when at least one of artist, album or year has text. A
        // bare title stays as it is.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          text = text + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasAlbum) {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else {
            text = text + year;
          }
          text = text + ")";
        }
        // Remote items append their URI after a space so the shared text points to the stream or
        // file.
        if (paramAudioItem.isRemote()) {
          text = (text.length() > 0 ? text + " " : text) + paramAudioItem.uri;
        }
        trackDescription = text;
      }
      else
      {
        String fileUri = paramAudioItem.uri;
        if ((fileUri != null) && (fileUri.length() > 0)) {
          trackDescription = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { trackDescription });
  }
  
  /**
   * Second step of the ringtone flow, reached once writing system settings is allowed. Without
   * WRITE_EXTERNAL_STORAGE it either explains and then asks, or asks directly. The menu type (1, 2
   * or 3) is the request code, so onRequestPermissionsResult can pick the sound type. If the
   * permission is already granted, the sound is set at once.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    // Stored first so the dialog listeners and the permission result can find the request after
    // this method has returned.
    pendingRingtoneType = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            // Any button other than OK or Cancel drops the pending request, just as Cancel does.
            default: 
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // Asks with pendingRingtoneType as the request code. The field still holds the value
              // stored on entry.
              ActivityCompat.requestPermissions(Audio448568.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Permission already granted: the menu type is turned into a RingtoneManager type and the
      // request is completed synchronously.
      switch (requestCode)
      {
      case 1: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        // Menu type 3 (alarm) maps to TYPE_ALARM, which is 4. Types 1 and 2 equal TYPE_RINGTONE and
        // TYPE_NOTIFICATION.
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      // Cleared after synchronous use so a later permission callback cannot act on a stale
      // request.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the manager service to read the saved playlist file, accepting a copy no older than
   * maxAgeMillis. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the second one makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.action.LOAD", null, this, Audio448568_PlaylistManager.class);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448568_playlist.json");
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    
    startService(localIntent);
  }
  
  /**
   * Fills the dialog fields from the item and an optional stream status. With a status, the title
   * becomes the item title plus a blank line plus the song title when there is one, for example
   * "Radio", separator, separator, "Tune". The stream block lists online or offline (streamStatus
   * 0 means offline), listeners, peak, maximum and bitrate, one per line.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, StreamStatus paramStreamStatus)
  {
    String shoutcastText;
    // The empty marker is compared by reference, so only the shared StreamStatus.empty() instance
    // counts as "no info".
    if ((paramStreamStatus != null) && (paramStreamStatus != StreamStatus.empty()))
    {
      String separator = System.getProperty("line.separator");
      // getSongTitle() is dereferenced, so a non-empty status must give a non-null song title.
      this.trackInfoTitle = paramStreamStatus.getSongTitle().length() > 0 ? paramAudioItem.title + separator + separator + paramStreamStatus.getSongTitle() : paramAudioItem.title;
      shoutcastText = new StringBuilder()
        .append(getString(paramStreamStatus.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramStreamStatus.currentListeners), Integer.valueOf(paramStreamStatus.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramStreamStatus.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramStreamStatus.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramStreamStatus.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always emptied here, so their sections are hidden after a fresh
    // lookup.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Delivers a lookup result. The task fields are cleared at once, while the dialog work is posted
   * through the handler so it runs on the handler's thread. There the progress dialog 3 is removed
   * before dialog 2 is filled and shown, with the scroll reset to the top.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final StreamStatus paramStreamStatus)
  {
    itemTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio448568.this.removeDialog(3);
          Audio448568.this.fillTrackInfo(paramAudioItem, paramStreamStatus);
          Audio448568.this.trackInfoScrollY = 0;
          Audio448568.this.showingTrackInfo = true;
          Audio448568.this.showDialog(2);
          Audio448568.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Forgets the running lookup without showing anything.
   */
  void clearTrackInfoCallback()
  {
    itemTask = null;
    gettingTrackInfo = null;
  }
  
  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }
  
  void acquireTrackInfoDialogLock() {}
  
  /**
   * The same click listener is used for OK and Cancel, so each listener passes both buttons to a
   * switch on which. The cancel listener covers Back and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener)
      .setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Tints the shuffle button. Any value other than SHUFFLE puts back the shuffle drawable with the
   * inactive colour. SHUFFLE only re-tints with the active colour and keeps the current drawable.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        
        localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        localImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        
        localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies a shuffle mode to both playlist copies, updates the icon, stores the mode under
   * "PLAYLIST_MODE" with a synchronous commit, and shows a toast when a message is given. The
   * options menu passes null, so no toast appears from there.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String message)
  {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's list is shuffled too, unless it is the same object as the one just shuffled,
      // so that it is not shuffled a second time.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((currentPlaylist == null) || (!localPlaylist.isSameInstance(currentPlaylist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
    // Stored in the fixed-name settings file, where getShuffleMode reads it back when menus, icons
    // or later playlists are prepared.
    SharedPreferences localSharedPreferences = getSettingsPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the active
   * colour, and ALL_TRACKS shows the plain icon in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        
        localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        localImageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        
        localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service when bound and on currentPlaylist when present, refreshes
   * the icon, and stores "REPEAT_MODE" with a synchronous commit. A toast is shown only for a
   * non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSettingsPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Pause is shown only when playing is true and the service holds this screen's playlist.
   * Otherwise play is shown. Example: if the service is playing another screen's list, this screen
   * still shows play. The button views are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrent());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * False when the cache service is unbound or the name is null or empty. Otherwise it checks
   * whether the file exists at the path the cache service gives for the name. CacheSyncTask calls
   * it on its background thread.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachedFilePath(fileName)).exists());
  }
  
  /**
   * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null URI counts as new.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * First step of the ringtone flow when writing system settings is not allowed. OK opens the
   * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
   * onActivityResult continues from the pending fields. Any other answer clears them.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRingtoneType = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        default: 
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mp3.master.kicau.burung.lengkap"));
          startActivityForResult(localIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands a newly loaded playlist to the service, keeping the track that is playing selected
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Does nothing without a service or a playlist. When the service has no playlist, it is simply
    // given the new one.
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service already shares currentPlaylist's instance, no index needs to be carried
        // over.
        if (!existingPlaylist.isSameInstance(currentPlaylist))
        {
          if (!existingPlaylist.hasSameId(paramPlaylist)) {
            return;
          }
          // Keeps the service's index if it still points at the item being played. Otherwise it
          // looks for that item in the new list, first by equality and then by URI. Example: the
          // item was at 3 and is now at 5 in the new list, so 5 becomes current. An index that is
          // not found (-1) is not applied.
          int index = existingPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = paramPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = paramPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // playlist. The retry count is reset as well.
        paramPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.retryCount = 0;
    }
  }
  
  /**
   * Ignores null and empty messages. One Toast is created and reused, so a new message replaces
   * the previous text instead of queueing a second toast.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * textColor -1 means the colour is taken from the toolbar theme's text colour. If the theme
   * cannot be resolved, activeColor keeps its earlier value. inactiveColor is activeColor dimmed
   * for that theme, or equal to activeColor without one. Shuffle and repeat start out inactive
   * until updateModeIcons tints them for their real modes.
   */
  private void applyThemeColor(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        activeColor = textColor;
      }
    }
    else
    {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }
  
  /**
   * Requests that the chosen track be set as a system sound, with the work done by
   * SetRingtoneService. Each check that fails shows a long toast and stops: external storage not
   * mounted, no playlist, an invalid index or missing item, a live stream, or a ringtone on a
   * device without a phone. type must be one of the three RingtoneManager constants because
   * getTypeName throws for anything else.
   */
  private void setAsSound(int trackIndex, int type)
  {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state))
    {
      if (currentPlaylist != null)
      {
        AudioItem localAudioItem = null;
        if (currentPlaylist.isValidIndex(trackIndex)) {
          localAudioItem = currentPlaylist.getItem(trackIndex);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone is refused on devices without a phone.
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
          startService(localIntent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTime(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * Starts the track at trackIndex in this screen's playlist. Nothing happens without an adapter
   * item or a bound service. The service gets the playlist and a play intent carrying TRACK_INDEX.
   * Setting titleView to null makes updatePlaybackUi take the title from the service again. When
   * not yet bound, the same intent is used to bind, and the connection callback refreshes the UI.
   */
  private void playTrack(int trackIndex)
  {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(trackIndex);
    }
    // recyclerView is dereferenced here, so this must not run before onCreate has set it.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null) {
      localAudioItem = localPlaylistAdapter.getItem(trackIndex);
    }
    if (localAudioItem != null) {
      if (audioService != null)
      {
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
        startService(localIntent);
        titleView = null;
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }
  
  private void setCurrentTime(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private static String getEventName()
  {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Turns TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM into its display string for toasts.
   */
  private String getTypeName(int type)
  {
    int id;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      id = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      id = R.string.alarm_sound;
      break;
    default: 
      // Only the three RingtoneManager types are valid; any other value throws, so callers must
      // map menu type 3 to TYPE_ALARM first.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Stores the text in statusText before touching the view, so the title survives in the saved
   * state even if the view is missing.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  /**
   * Rebuilds the playlist from the four resource arrays through the manager service. An empty
   * playlist with the stored shuffle and repeat modes and this class name as id is handed over
   * through the static setter first. The EXPAND intent then names the resource arrays and asks for
   * the result to be saved to the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an
   * expand error arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448568_PlaylistManager.class);
    
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Audio448568/playlist_874716_671315_448568";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();
    
    Audio448568_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448568_track_files);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448568_track_titles);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448568_track_descriptions);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448568_track_types);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448568_playlist.json");
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(localIntent);
    startRefreshAnimation();
  }
  
  /**
   * Shows currentPlaylist, creating the adapter on first use and reusing it after that. It
   * restores the saved scroll row from "listIndex", starts a cache sync, and then runs any pending
   * auto-play.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio448568));
    } else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(currentPlaylist);
      }
    }
    // getPreferences is this activity's own file, separate from the fixed-name settings file used
    // for the modes.
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int index = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    startCacheSync();
    if ((currentPlaylist != null) && (audioService != null)) {
      boolean isPlayingPlaylist;
      // The requested track plays when the service is stopped, or is paused on another playlist.
      // Example: if it is paused on this same playlist, the user's paused track is kept and the
      // request is dropped.
      if (autoPlayTrack >= 0)
      {
        isPlayingPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingPlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without any auto-play request, autoPlayFirstTrack is left as it is.
        if (!autoPlayFirstTrack) {
          return;
        }
        boolean isOtherPlaylist = !currentPlaylist.hasSameId(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (isOtherPlaylist))) {
          playTrack(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }
  
  // Runs the cache sync once per start, as soon as both the cache service and the list are there
  private void startCacheSync()
  {
    // Needs both the cache service and a playlist. The connection callback and refreshList both
    // call this, so whichever comes second starts the task.
    if ((cacheService != null) && (currentPlaylist != null) && (cacheSyncTask == null))
    {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  
  /**
   * Shuffle and repeat are stored in this file under a fixed name, not in the per-activity
   * preferences.
   */
  private SharedPreferences getSettingsPrefs()
  {
    return getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException if the file
   * holds a name the enum does not have. The playlist, service and OFF fallbacks are used only
   * when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getSettingsPrefs();
    Playlist.RepeatMode localRepeatMode = null;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (currentPlaylist != null) {
        localRepeatMode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getSettingsPrefs();
    Playlist.ShuffleMode localShuffleMode = null;
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (localShuffleMode == null) {
      if (currentPlaylist != null) {
        localShuffleMode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        localShuffleMode = audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * Saves the first fully visible row (0 when none is), and with a playlist also its playback
   * state name and current index. It commits synchronously, and refreshList reads "listIndex"
   * back.
   */
  private void savePositionState()
  {
    if (layoutManager == null) {
      return;
    }
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putInt("listIndex", index);
        if (currentPlaylist != null) {
          localEditor.putString("playerState", currentPlaylist.playbackState.name());
          localEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }
  
  /**
   * True whenever the service's playlist has the same id as currentPlaylist, whether it is
   * playing, paused or stopped. False with no service or no playlist.
   */
  private boolean isPlayingCurrent()
  {
    boolean isServiceThisPlaylist = false;
    if ((audioService != null) && (currentPlaylist != null)) {
      isServiceThisPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
    }
    return isServiceThisPlaylist;
  }
  
  /**
   * Before API 23 (M) apps need no runtime grant to write system settings, so this is true there.
   * From M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }
  
  private boolean hasTelephony()
  {
    // PHONE_TYPE_NONE marks a device with no phone radio, so the ringtone option is hidden and
    // refused there.
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    
    // A missing TelephonyManager counts as having a phone.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Puts the progress layout in place of the refresh item. Before the menu exists it only sets
   * startProgressOnReady for onCreateOptionsMenu to act on.
   */
  private void startRefreshAnimation()
  {
    boolean startLater;
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    startProgressOnReady = startLater;
  }
  
  /**
   * Moves the seek bar to 0 and shows "0:00". It is used when the service reports Stopped.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Puts back the refresh icon and drops any deferred start.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressOnReady = false;
  }
  
  /**
   * Redraws the controls from the service state. The seek bar is looked up again on every call
   * because onStop sets it to null. When the service holds this playlist and is prepared, max,
   * position, total time and title come from the service, and the one-second updater runs while
   * playing. Otherwise every control is reset to the "no track" state.
   */
  private void updatePlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrent()))
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view reference was cleared, nothing is set yet, or
          // it shows no_track. A specific title, such as an error, is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          String durationText = "0:00";
          // A duration of -1 means it is unknown, and "0:00" is shown instead.
          if (duration != -1) {
            durationText = TimeFormatter.format(duration);
          }
          setTotalTime(durationText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Installed on every call. Dragging seeks the service only while it still holds this
        // playlist, but the time label always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // Redraws the rows so no row keeps a playing or paused look once the service no longer
        // plays this list.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Hands currentPlaylist to the manager through the static setter before starting the SAVE
   * intent, naming the same JSON file that loadPlaylist reads.
   */
  private void savePlaylistState()
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.action.SAVE", null, this, Audio448568_PlaylistManager.class);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448568_playlist.json");
    
    Audio448568_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    
    startService(localIntent);
  }
  
  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  /**
   * Only acts once the time label is known. It leaves the label visible so a blink cannot leave it
   * hidden.
   */
  private void stopBlink()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
  {
    // Positions outside the playlist get an empty menu. The group id names the action and the item
    // id carries the position, which onContextItemSelected decodes. The ringtone entry also
    // requires a phone.
    if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position)))
    {
      AudioItem localAudioItem = currentPlaylist.getItem(position);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio448568_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
    // the grant was given and a request is pending, the flow goes on to the storage permission
    // step. Otherwise the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null) {
      int id = paramView.getId();
      if (id == R.id.play)
      {
        // Play always gives the service this screen's playlist and starts at its current index (0
        // without a playlist), with player type 0.
        if (audioService != null)
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.retryCount = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (currentPlaylist != null) {
            trackIndex = currentPlaylist.getCurrentIndex();
          }
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
          
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
          
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service holds this list, it moves to the previous track itself. Otherwise only
        // the list's cursor moves and the rows are redrawn, with nothing played. isPlayingCurrent
        // being true means audioService is non-null.
        if (isPlayingCurrent())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (currentPlaylist != null)
        {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrent())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (currentPlaylist != null)
        {
          currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // The item id carries the track position and the group id carries the action. Groups 1–4 and 6
    // come from onCreateItemContextMenu.
    int position = paramMenuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    // Group 6 only records the item and shows the progress dialog. onPrepareDialog for dialog 3
    // then starts the real lookup.
    if (groupId == 6)
    {
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if (trackItem != null)
        {
          trackItem.type.isLiveStream();
          gettingTrackInfo = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Groups 1 to 3 go through write-settings first, using the settings screen when it is not yet
    // allowed, and then through the storage permission in setRingtoneWithPermission. The same
    // numbers 1 to 3 are passed through as the sound type.
    case 1: 
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, position);
        } else {
          requestWriteSettings(1, position);
        }
      }
      break;
    case 2: 
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, position);
        } else {
          requestWriteSettings(2, position);
        }
      }
      break;
    case 3: 
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, position);
        } else {
          requestWriteSettings(3, position);
        }
      }
      break;
    case 4: 
      // Shares plain text describing the chosen track through an ACTION_SEND chooser target. If
      // the text is empty, the default listening label is used.
      if (shareEnabled)
      {
        Intent shareIntent = null;
        if (currentPlaylist != null)
        {
          AudioItem trackItem = currentPlaylist.getItem(position);
          if (trackItem != null)
          {
            String message = getListeningText(trackItem);
            if (message.length() == 0) {
              message = getString(R.string.listening_to, new Object[] { ListeningLabels.getLabel(this, listeningLabel) });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            
            shareIntent.setType("text/plain");
            
            shareIntent.putExtra("android.intent.extra.TEXT", message);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Downloads the track and then plays it. The play intent carries the position, player type 0,
    // the playlist id, the manager's action prefix, the title and a PendingIntent that reloads the
    // playlist. The play intent itself is wrapped as a PendingIntent for the cache service to fire
    // once the download finishes. Cacheable, non-live items only.
    case 11: 
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator, so it does not match
          // and overwrite an earlier one for the same service.
          int requestCode = IdGenerator.next();
          
          Playlist localPlaylist = currentPlaylist;
          String title = trackItem.title;
          
          Intent playIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null, this, AudioService.class);
          
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", position);
          
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio448568_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", title);
          }
          Intent loadIntent = Audio448568_PlaylistManager.createLoadIntent(this, "Audio448568_playlist.json");
          
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
            // A bound cache service is called directly. Otherwise a DOWNLOAD intent starts it,
            // carrying the same autoplay PendingIntent.
            if (cacheService != null)
            {
              cacheService.download(trackItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              downloadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
              
              downloadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
              
              downloadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", localPendingIntent);
              
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Same as group 11 but without playing afterwards.
    case 12: 
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
          if (cacheService != null)
          {
            cacheService.startDownload(trackItem.uri);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            downloadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
            
            downloadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
            
            startService(downloadIntent);
          }
        }
      }
      break;
    // Cancelling a download works only while the cache service is bound.
    case 13: 
      if ((currentPlaylist != null) && (cacheService != null))
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if (trackItem != null) {
          cacheService.cancelDownload(trackItem.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop (groups 16 and 17) act only on the track that the service is currently
    // playing from this screen's list.
    case 16: 
      if ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.hasSameId(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position)))
      {
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17: 
      if ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.hasSameId(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position)))
      {
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Rewind seeks the service to 0 when this row is the one playing, and sets the cache service's
    // stored value for the row's URI to 0 whenever the cache service is bound. The rows are
    // redrawn only if something was changed.
    case 18: 
      if ((audioService != null) && (currentPlaylist != null))
      {
        boolean rewound = false;
        if ((currentPlaylist.hasSameId(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(position)))
        {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setItemValue(currentPlaylist.getUri(position), 0);
          }
          rewound = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemValue(currentPlaylist.getUri(position), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy, directly or through a DELETE intent when the cache service is
    // unbound.
    case 19: 
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if (trackItem != null) {
          if (cacheService != null)
          {
            cacheService.deleteItem(trackItem.uri);
          }
          else
          {
            Intent deleteIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            
            deleteIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
            
            startService(deleteIntent);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Sets up the screen in a fixed order: inflate and wire the controls, prepare the list, restore
   * saved state, read the auto-play extra, then choose how to get the playlist. Services are bound
   * later in onStart, so any auto-play waits for the connection callback.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio448568_activity_title);
    // Inflates the music controls into their stub. If inflation yields nothing, the stub is
    // hidden.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    
    // setHasFixedSize lets RecyclerView skip relayout of itself when the adapter's contents
    // change.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    
    recyclerView.setLayoutManager(layoutManager);
    if (listeningLabel == -1) {
      listeningLabel = ListeningLabels.getDefaultLabel(this);
    }
    boolean isShowingTrackInfo;
    if (savedInstanceState != null)
    {
      // Restores the dialog, title and refresh flags saved by onSaveInstanceState.
      isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = isShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      gettingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A lookup that was still running when the screen was saved counts as showing info for the
      // load decision below.
      if (gettingTrackInfo != null) {
        isShowingTrackInfo = true;
      }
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
      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      isShowingTrackInfo = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // -1 when the extra is missing, meaning no track is auto-played.
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    
    // If the manager is already loading or expanding, for example after a rotation, no new request
    // is started. A fresh start only works out the expandable flag again, and the spinner is shown
    // if an expand is under way.
    if (!Audio448568_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio448568_track_types, R.array.Audio448568_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // A dialog that was open or a lookup that was running forces a load with max age 0.
        // Otherwise a saved playlist up to DateUtils.DAY_IN_MILLIS old (one day) is reused.
        loadPlaylist((!showingTrackInfo) && (!isShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable playlist is built straight from the four resource arrays with the
        // stored modes and shown at once.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.name = "Audio448568/playlist_874716_671315_448568";
        Playlist.PlaylistExpander localResourceExpander = localPlaylistExpander.fromResources(this, R.array.Audio448568_track_files, R.array.Audio448568_track_titles, R.array.Audio448568_track_descriptions, R.array.Audio448568_track_types);
        
        localResourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localResourceExpander.shuffleMode = getShuffleMode();
        localResourceExpander.repeatMode = getRepeatMode();
        localResourceExpander.id = getClass().getName();
        
        currentPlaylist = localResourceExpander.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio448568_track_types, R.array.Audio448568_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio448568_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // Reads the current screen rotation into displayRotation.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
    // -1 makes applyThemeColor take its colours from the toolbar theme, until onToolbarSwatchReady
    // may supply a swatch colour.
    applyThemeColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int whichDialog)
  {
    // Dialog 2 shows track info, dialog 3 is the progress dialog shown while the info is fetched.
    // Other ids go to the superclass.
    Dialog result;
    switch (whichDialog)
    {
    default: 
      result = super.onCreateDialog(whichDialog);
      break;
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // OK and cancel both clear showingTrackInfo, so a later onCreate does not treat the
          // dialog as open.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the lookup. removeDialog then discards the dialog
          // so the next showDialog(3) builds a new one.
          if (itemTask != null)
          {
            itemTask.cancel(true);
            itemTask = null;
            gettingTrackInfo = null;
            removeDialog(3);
          }
        }
      });
      result = localProgressDialog;
    }
    return result;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // Share stays on the toolbar with its icon when enabled, and is removed otherwise.
    if (shareMenuEnabled)
    {
      MenuItem share = paramMenu.findItem(R.id.share);
      if (share != null)
      {
        // Share always sits on the toolbar.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefresh is set, and an animation deferred by
    // startProgressOnReady is started now.
    if (needRefresh)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any running lookup and drops the service reference so the progress runnable stops at
   * its null check.
   */
  @Override
  protected void onDestroy()
  {
    if (itemTask != null)
    {
      itemTask.cancel(true);
      itemTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    default: 
      break;
    // Always answers with the "no current track" toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the scroll row before rebuilding, so refreshList can scroll back to it.
    case R.id.refresh: 
      savePositionState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat entries count as handled only when a playlist exists.
    case R.id.repeat_mode_all: 
      if (currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.share: 
      // Share text comes from the service's now-playing text when it is prepared, plus the URI for
      // a remote item. Otherwise it comes from the playlist's current item, and as a last resort
      // from the listening label.
      String message = "";
      if ((audioService != null) && (audioService.isPrepared()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (message.length() > 0) {
            message = message + " ";
          }
          message = message + currentItem.uri;
        }
      }
      else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
      {
        message = getListeningText(currentPlaylist.getCurrentItem());
      }
      if (message.length() == 0) {
        message = getString(R.string.listening_to, new Object[] { ListeningLabels.getLabel(this, listeningLabel) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      
      localIntent.setType("text/plain");
      
      localIntent.putExtra("android.intent.extra.TEXT", message);
      
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.stop: 
      handled = true;
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    }
    if (!handled)
    {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
      return true;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll row every time the screen leaves the foreground.
    savePositionState();
    retainingConfig = false;
  }
  
  /**
   * Runs before each display of a managed dialog. For dialog 2 it fills the sections from the
   * trackInfo fields. For dialog 3 it starts the lookup that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int whichDialog, Dialog dialog)
  {
    super.onPrepareDialog(whichDialog, dialog);
    if (whichDialog == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty title falls back to the track_has_no_title string.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, line and text are shown together when its field has text, and
        // hidden together otherwise.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            
            descriptionText.setVisibility(View.VISIBLE);
          }
          else
          {
            return;
          }
          // The scroll is posted so it runs after the dialog's layout, once there is content to
          // scroll. It is only restored when a description is shown.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio448568.this.trackInfoScrollY);
              }
            });
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (whichDialog == 3)
    {
      // Without an item, an error runnable is posted instead of starting a lookup.
      AudioItem item = gettingTrackInfo;
      if (item != null) {
        if (item.type.isLiveStream())
        {
          // Live streams whose URI is new are looked up over the network by a Downloader. A URI
          // equal to lastBadHtml goes straight to the dialog with an empty status.
          if (isNewHtml(item.uri))
          {
            gettingTrackInfo = item;
            Audio448568TrackInfoResultListener localNetworkMetadataCallback = new Audio448568TrackInfoResultListener(this, item);
            
            Downloader metadataTask = new Downloader(localNetworkMetadataCallback);
            itemTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, StreamStatus.empty());
          }
        }
        else
        {
          gettingTrackInfo = item;
          Audio448568TrackInfoCallback localFileMetadataCallback = new Audio448568TrackInfoCallback(this, item);
          // Assets are opened from the assets folder, prefixed by the playlist folder when one is
          // set. Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3". This uses
          // currentPlaylist, so a playlist must exist.
          if (item.isAsset())
          {
            AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(localFileMetadataCallback);
            itemTask = localAssetMetadataTask;
            try
            {
              String assetPath = item.uri;
              String folder = currentPlaylist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                assetPath = folder + "/" + assetPath;
              }
              localAssetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException localIOException)
            {
              // If the asset cannot be opened, the lookup state is cleared and a runnable is
              // posted to show the item without extra info.
              localIOException.printStackTrace();
              itemTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Audio448568EmptyTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            // Other items are passed by URI to FileMetadataTask.
            FileMetadataTask localFileMetadataTask = new FileMetadataTask(localFileMetadataCallback);
            itemTask = localFileMetadataTask;
            localFileMetadataTask.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        handler.post(new Audio448568TrackInfoErrorRunnable(this));
      }
    }
  }
  
  /**
   * Checks the radio items in the shuffle and repeat submenus to match the stored modes each time
   * the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleModeMenu = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenu != null)
    {
      SubMenu localSubMenu = shuffleModeMenu.getSubMenu();
      if (localSubMenu != null)
      {
        int subId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        MenuItem shuffleItem = localSubMenu.findItem(subId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenu = paramMenu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null)
    {
      SubMenu localSubMenu = repeatModeMenu.getSubMenu();
      if (localSubMenu != null)
      {
        int subId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          subId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          subId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem repeatItem = localSubMenu.findItem(subId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // Request codes 1–3 are the menu types passed in setRingtoneWithPermission; code 3 sets
    // TYPE_ALARM.
    switch (requestCode)
    {
    case 1: 
      // An empty grant array, as when the request is interrupted, counts as a denial.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, paramArrayOfString, paramArrayOfInt);
    }
    // The pending request is cleared after every result, including codes this screen did not send.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * When coming back to a stopped screen with an expandable playlist, it refreshes according to
   * the manager's saved status. EXPANDED expands again and SAVED loads a copy up to one day old.
   * Any other status leaves the list alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.reset();
      
      PlaylistStatus playlistStatus = Audio448568_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // retainingConfig is set here and cleared in onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the dialog, lookup, title and refresh state for onCreate to restore. The scroll offset
   * is read from the live dialog only while it is shown. Otherwise none is written, and onCreate
   * restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    
    outState.putString("TrackInfoArtist", trackInfoArtist);
    
    outState.putString("TrackInfoYear", trackInfoYear);
    
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    
    outState.putBoolean("NeedRefreshAction", needRefresh);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Player type preference read on each start into playerType.
    playerType = PodcastPreferences.getPlayerType(this);
    // bindService delivers this intent to the service's onBind, not onStartCommand. With
    // BIND_AUTO_CREATE the service is created if needed and kept alive while bound.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null, this, AudioService.class);
      
      localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
      
      bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null and goes through
    // LocalBroadcastManager, so only in-process broadcasts reach it. onStop unregisters each one
    // and sets the field back to null.
    if (audioReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.ERROR");
      
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    // Runs before the service connects on a first start, so the controls begin in the "no track"
    // state until the callback refreshes them.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding it.
    if ((playlistExpandable) && (!Audio448568_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistState();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even when the bind is still pending. Both flags are reset so onStart binds again.
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached title and seek bar views are cleared so they are looked up again after the next
    // start.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
    // The connection callback starts the blink again after the next start.
    stopBlink();
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 means no background swatch. The text colour is still applied.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Handles the manager's replies. After a load or expand it takes the manager's current playlist,
   * applies the stored modes, syncs the service, redraws the list and updates the icons. A
   * PLAYLIST_NOT_LOADED reply falls back to expanding from resources. Only an expand error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean applyToService = true;
      if ("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before currentPlaylist is replaced. It is true when a service exists and
        // either has no playlist or its playlist has the same id as the old list, and only then
        // does the service receive the new list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(currentPlaylist)))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio448568_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIcons();
          // A loaded playlist is saved right away. The expand path skips this because its EXPAND
          // request already asks the manager to save.
          savePlaylistState();
          if (applyToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();
          // Restores the paused blink when the service is paused on the reloaded list.
          if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlink();
          }
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(currentPlaylist)))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio448568_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIcons();
          if (applyToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // Enum.valueOf throws for a status name that PlaylistStatus does not define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio448568 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // Runs on a background thread and reads the activity's playlist and services directly. It
      // returns a Boolean that tells onPostExecute whether any cache entry was changed.
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a service, the stored cache states are also brought in line with what the service
        // is playing. Without one, only the downloaded and pinned entries are checked against the
        // files.
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.currentPlaylist.hasSameId(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // rather than a real current item.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A pinned entry whose file is missing, or whose storage is unavailable, is marked
                // not cached.
                if (cacheItem.pinned)
                {
                  if (!((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))))
                  {
                    activity.cacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                {
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setItemCached(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // With auto-download on, QUEUED entries that are cacheable and not live streams
                // start downloading. A PLAYING or STREAMING entry that is not the service's
                // current item becomes STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheItemState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.cacheService.startDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing and PAUSED
              // while paused. In any other state it is left as it was.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.CacheItemState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheItemState.STREAMING;
                  } else {
                    newState = CacheItem.CacheItemState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheItemState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Here every cached entry reached counts as a change, but a pinned entry whose file is
          // still present, or an unpinned entry that is not DOWNLOADED, is skipped first.
          int count = activity.currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    continue;
                  }
                  activity.cacheService.setItemCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setItemCached(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean localBoolean = (Boolean)result;
      // Redraws the rows only when the task finished uncancelled and changed something.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Reacts to the service's broadcasts only while the service holds this playlist. Broadcasts
   * about any other playlist are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }
      if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
        
        intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
        
        // Preparing shows the new title and the pause button with the time at 0. Stopped clears
        // progress and the title unless it reads no_track. Playing redraws everything, which
        // restarts the one-second updater. Paused starts the blink. Every state change then
        // redraws the rows.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Audio448568.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek bar and label jump to the position carried by the broadcast.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped and the title is not no_track,
        // the title is blanked instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title until the next title update.
        String errorMessage = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
