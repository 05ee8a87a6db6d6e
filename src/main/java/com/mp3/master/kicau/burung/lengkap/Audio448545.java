/*
 * Runs one playlist screen. It gets a Playlist either straight from resource arrays or through the
 * Audio448545_PlaylistManager service, shows it with a PlaylistAdapter, and drives playback by
 * binding AudioService and sending it intents. AudioCacheService is bound as well, so
 * CacheSyncTask can match cache entries against files and playback. currentPlaylist is the shared
 * state: receivers replace it, syncServicePlaylist and the connection callback hand it to the
 * service, and updatePlaybackUi redraws the controls whenever the service holds a playlist with
 * the same id. All service and receiver work lies between onStart's binding and onStop's
 * unbinding.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport buttons and acts as the adapter's listener and callback. Row
 * taps therefore arrive in onItemClick and row context menus in onCreateItemContextMenu.
 */
public class Audio448545 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback
{
  /**
   * One static instance serves every instance of this screen; isReachable keeps no state between
   * calls.
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  /**
   * Set only when onToolbarSwatchReady receives a background colour other than -1.
   * AndromoActivity.onPostCreate passes -1, so that call leaves the controls on their layout
   * background.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
   * StatusText and compared with R.string.no_track to decide whether updatePlaybackUi may replace
   * the title.
   */
  private String statusText;
  /**
   * Null until onServiceConnected reads it from the binder's serviceReference, and nulled again in
   * onDestroy. onServiceDisconnected clears only serviceBound and leaves this reference in place.
   */
  private AudioService audioService;
  /**
   * Registered on localBroadcast in onStart, then unregistered and nulled in onStop. The null
   * check in onStart keeps it from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * True from the cache connection's callback until onStop unbinds. onStart binds the cache
   * service only while it is false.
   */
  private boolean cacheBound;
  /**
   * Set when the cache service connects. While it is null, startCacheSync does not run,
   * isCachedFilePresent returns false, and the cache context actions either send intents instead
   * or do nothing.
   */
  private AudioCacheService cacheService;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Fetched in onCreate; onStart and onStop register and unregister both receivers on it.
   */
  private LocalBroadcastManager localBroadcast;
  /**
   * Non-null from the moment a sync starts until onStop cancels it. Both the cache connection and
   * refreshList call startCacheSync, but at most one sync runs per start.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll position. It stays null until dialog 2 is first created.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of dialog 2's ScrollView. It is reset to 0 for every new result, saved as
   * TrackInfoScrollY, and applied by a post in onPrepareDialog, so the dialog reopens at the same
   * place after recreation.
   */
  int trackInfoScrollY;
  /**
   * The strings dialog 2 shows; onPrepareDialog hides the heading, line and text of every field
   * that is null or empty. They are saved under bundle keys that do not follow the field names:
   * trackInfoYear under TrackInfoDescription, trackInfoShoutcast under TrackInfoComment,
   * trackInfoDescription under TrackInfoPlaylist. A key changed in onSaveInstanceState must be
   * changed in onCreate too.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), whose onPrepareDialog starts
   * the lookup, and cleared when the result arrives or the progress dialog is cancelled. It is
   * saved in the bundle, and onCreate treats a restored value as track info showing.
   */
  AudioItem gettingTrackInfo;
  /**
   * The lookup in flight for gettingTrackInfo: a Downloader, AssetMetadataTask or
   * FileMetadataTask. It is cancelled with cancel(true) when dialog 3 is cancelled and in
   * onDestroy, and nulled when a result is handled.
   */
  ItemTask itemTask;
  /**
   * Stream URI checked by isNewHtml: a live stream with this URI is shown with
   * StreamStatus.empty() instead of a new Downloader lookup. Saved and restored under
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the track arrays need expanding. The playlist is
   * then loaded, expanded and saved through the playlist manager service, and onRestart and onStop
   * act on it. When false, onCreate builds the playlist directly from resources.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirstTrack;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, kept only while needRefresh is true; starting and stopping the refresh
   * animation swaps its action view. Null before the menu exists or after the item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation requested while refreshItem was null, so onCreateOptionsMenu can
   * start it once the menu exists. Saved across recreation as StartProgressWhenActionReady.
   */
  private boolean startProgressOnReady;
  /**
   * Whether the options menu keeps its refresh item; set from playlistExpandable and saved as
   * NeedRefreshAction.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 should show track info. onPrepareDialog fills the dialog only when this is
   * set, so every path sets it before showDialog(2). OK and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * The playlist this screen shows. The manager broadcasts replace it, and so does
   * onServiceConnected when the service already holds a playlist with the same id; in that case
   * screen and service share one object.
   */
  private Playlist currentPlaylist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Label choice for the share text used when nothing can be described; -1 until onCreate asks
   * ListeningLabels for the default.
   */
  int listeningLabel;
  /**
   * Ringtone request waiting on a permission dialog or on the system write-settings screen. The
   * type code is 1 for ringtone, 2 for notification and 3 for alarm, the same numbers as the
   * context menu groups and the permission request codes. -1 in both fields means nothing is
   * pending.
   */
  private int pendingRingtoneType;
  private int pendingTrackIndex;
  /**
   * One Toast reused by showToast, so repeated mode changes replace its text instead of queueing
   * several toasts.
   */
  private Toast toast;
  /**
   * Tints for enabled and dimmed controls; the constructor value holds until applyThemeColor runs
   * at the end of onCreate.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
   * still in progress is released too.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Visibility the next blink tick gives the elapsed time: true shows it, false hides it.
   */
  private boolean blinkOn;
  /**
   * Bound to the looper of the thread that constructs the activity; dialog changes after lookups
   * are posted through it.
   */
  private final Handler handler;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 when absent. onServiceConnected or
   * refreshList serves it once and then sets it back to -1.
   */
  private int autoPlayTrack;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  /**
   * Runs the blink runnable below while playback of this playlist is paused; startBlink and
   * stopBlink control it.
   */
  private BlinkTimer blinkTimer;
  /**
   * Moves the seek bar and elapsed time once a second while the service is playing.
   */
  private Runnable progressUpdater;
  
  /**
   * Field defaults: -1 marks no pending ringtone request and no auto-play track. The connections
   * and runnables are created here so each one captures this instance.
   */
  public Audio448545()
  {
    this.listeningLabel = -1;
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.blinkOn = false;
    this.handler = new Handler();
    this.autoPlayTrack = -1;
    this.audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        // Reads the service from the binder and redraws the controls before touching any playlist,
        // so the screen first reflects what the service is already doing.
        Audio448545.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        Audio448545.this.serviceBound = true;
        Audio448545.this.updatePlaybackUi();
        if ((Audio448545.this.audioService != null) && (Audio448545.this.isPlayingCurrent()) && (Audio448545.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          Audio448545.this.startBlink();
        }
        // Playlist handover. A service with no playlist, or an empty one, takes this screen's
        // playlist. A service holding a playlist with the same id keeps it, and the screen and
        // adapter switch to that instance so the index and state the service kept are shown. A
        // service holding another playlist is left alone.
        if ((Audio448545.this.currentPlaylist != null) && (Audio448545.this.audioService != null))
        {
          Playlist localPlaylist = Audio448545.this.audioService.getPlaylist();
          if ((localPlaylist == null) || (localPlaylist.size() == 0))
          {
            Audio448545.this.audioService.setPlaylist(Audio448545.this.currentPlaylist);
            Audio448545.this.audioService.retryCount = 0;
            Audio448545.this.audioService.setAutoPlay(false);
          }
          else if (Audio448545.this.currentPlaylist.hasSameId(localPlaylist))
          {
            Audio448545.this.currentPlaylist = localPlaylist;
            Audio448545.this.audioService.retryCount = 0;
            Audio448545.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio448545.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
          // A pending auto-play is served once. Example: started with AutoPlayTrack 2, the first
          // connection calls playTrack(2) and sets autoPlayTrack to -1, so reconnecting after
          // onStop and onStart does not restart track 2.
          if (Audio448545.this.autoPlayTrack >= 0)
          {
            Audio448545.this.playTrack(Audio448545.this.autoPlayTrack);
            Audio448545.this.autoPlayTrack = -1;
            Audio448545.this.autoPlayFirstTrack = false;
          }
          else if (Audio448545.this.autoPlayFirstTrack)
          {
            Audio448545.this.playTrack(0);
            Audio448545.this.autoPlayFirstTrack = false;
          }
        }
        // The icons are read from the settings preferences, not from the service.
        Audio448545.this.updateModeIcons();
      }
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // Only the flag changes; audioService keeps its last reference until onDestroy.
        Audio448545.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        // mergeCache runs before selectCache, and the sync starts only after both, so
        // CacheSyncTask works on this screen's own cache file. startCacheSync still waits until
        // currentPlaylist is set.
        Audio448545.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        Audio448545.this.cacheBound = true;
        Audio448545.this.cacheService.mergeCache("audio_cache.dat");
        Audio448545.this.cacheService.selectCache("Audio448545_cache.dat");
        Audio448545.this.startCacheSync();
      }
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Audio448545.this.cacheBound = false;
      }
    };
    
    // Each tick applies blinkOn and then flips it. blinkOn starts false, so the first tick hides
    // the time, the second shows it, and so on. stopBlink makes the view visible but leaves
    // blinkOn as it was.
    this.blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (Audio448545.this.currentTimeView != null)
        {
          Audio448545.this.currentTimeView.setVisibility(Audio448545.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
          Audio448545.this.blinkOn = (!Audio448545.this.blinkOn);
        }
      }
    });
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run() {
        // Without the service nothing happens. Because the repost sits inside the seek bar branch,
        // the loop also ends once onStop has dropped the seek bar.
        if (Audio448545.this.audioService == null) {
          return;
        }
        if (Audio448545.this.seekBar != null)
        {
          int currentPosition = Audio448545.this.audioService.getCurrentPosition();
          // A position of -1 means none is known yet. The bar still receives -1, which ProgressBar
          // clamps to its minimum, and the text shows 0:00.
          if (currentPosition != -1)
          {
            Audio448545.this.seekBar.setProgress(currentPosition);
            Audio448545.this.setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            Audio448545.this.seekBar.setProgress(currentPosition);
            Audio448545.this.setCurrentTime("0:00");
          }
          // Reposts itself only while playing, so pausing ends the loop; updatePlaybackUi starts
          // it again.
          if (Audio448545.this.audioService.isPlaying()) {
            Audio448545.this.seekBar.postDelayed(Audio448545.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Builds the share text for one item. A titled item gets whichever of artist, album and year it
   * has, in brackets, and a remote item also gets its URI after a space; an untitled item falls
   * back to the URI alone. Example: title Lark, no artist, album Field, year 2015 gives "Lark
   * (Field, 2015)". A null item, or one with neither title nor URI, passes an empty description to
   * R.string.listening_to.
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
   * requestCode is the ringtone type code (1, 2 or 3) and also the permission request code, so
   * onRequestPermissionsResult can map the answer back to the type. Without the storage
   * permission, the method either explains first, when the system says a rationale is due, or asks
   * at once; the pending fields carry the request until the answer comes. With the permission, it
   * applies the sound immediately and clears them.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    pendingRingtoneType = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both buttons share this listener. OK asks for the permission with the pending type
            // as request code; any other button clears the pending request.
            switch (which) {
            default: 
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio448545.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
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
        // Nothing is cleared here; onRequestPermissionsResult uses the pending fields and then
        // clears them.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // A code other than 1 to 3 applies nothing, but the pending request is still cleared.
      switch (requestCode)
      {
      case 1: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as its
   * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
   * PLAYLIST_NOT_LOADED broadcasts, and the latter makes it expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.action.LOAD", null, this, Audio448545_PlaylistManager.class);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448545_playlist.json");
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    
    startService(localIntent);
  }
  
  /**
   * Fills dialog 2 for a stream. With a status, the title gets two line breaks and the current
   * song, and the shoutcast text lists online state, listeners, peak, maximum and bitrate, one per
   * line. Example: item Radio with song Morning gives "Radio", a blank line, then "Morning". With
   * null or the StreamStatus.empty() object, only the item title is used and the shoutcast text is
   * empty. Artist, album and year are always emptied.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, StreamStatus paramStreamStatus)
  {
    String shoutcastText;
    if ((paramStreamStatus != null) && (paramStreamStatus != StreamStatus.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = paramStreamStatus.getSongTitle().length() > 0 ? paramAudioItem.title + separator + separator + paramStreamStatus.getSongTitle() : paramAudioItem.title;
      // A streamStatus of 0 reads as offline, any other value as online.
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
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Clears the task fields at once and posts the dialog switch to the handler. Inside the post the
   * order matters: dialog 3 is removed, the fields are filled, the scroll is reset, and
   * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the view only
   * while it is true.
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
          Audio448545.this.removeDialog(3);
          Audio448545.this.fillTrackInfo(paramAudioItem, paramStreamStatus);
          Audio448545.this.trackInfoScrollY = 0;
          Audio448545.this.showingTrackInfo = true;
          Audio448545.this.showDialog(2);
        }
      });
    }
  }
  
  /**
   * Drops the finished lookup, so neither onDestroy nor the dialog 3 cancel handler has anything
   * left to cancel.
   */
  void clearTrackInfoCallback()
  {
    itemTask = null;
    gettingTrackInfo = null;
  }
  
  /**
   * New info starts at the top of the dialog, not at a scroll offset left over from an earlier
   * track.
   */
  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }
  
  /**
   * Has no body here, so calls from the track info runnables and callbacks change nothing in this
   * screen.
   */
  void acquireTrackInfoDialogLock() {}
  
  /**
   * The same click listener is set on OK and Cancel, so callers tell the buttons apart by the
   * which argument. Back or a touch outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener)
      .setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * SEQUENTIAL, and any other mode, sets the plain shuffle drawable with the dimmed tint. SHUFFLE
   * only switches the tint to the active colour and keeps whatever drawable is already there.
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
   * Applies the mode to this screen's playlist and to the service's. When both are the same object
   * it is shuffled once, here; the service's playlist is shuffled separately only when it is a
   * different instance. The mode is then saved as PLAYLIST_MODE in the settings preferences. A
   * toast appears only for a non-empty message, so the menu paths, which pass null, stay silent.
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
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((currentPlaylist == null) || (!localPlaylist.isSameInstance(currentPlaylist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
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
   * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable and
   * differ only by tint.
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
        localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Order: service, screen playlist, icon, then REPEAT_MODE in the settings preferences, which is
   * the value getRepeatMode reads back. The message is shown only when it is non-empty.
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
   * The pause button shows only when playing is true and the service holds this playlist;
   * otherwise the play button shows. Example: if the service plays another screen's list,
   * isPlayingCurrent is false and play stays visible. Each button is looked up once and kept.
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
   * False without the cache service or a file name. Otherwise it checks that the path the cache
   * service gives for the name exists on disk.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachedFilePath(fileName)).exists());
  }
  
  /**
   * A null URI counts as not new, so onPrepareDialog shows empty stream info instead of starting a
   * lookup.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Stores the request, asks for confirmation, and on OK opens the system write-settings screen
   * for this package with request code 50. On return, onActivityResult checks the grant and
   * continues with setRingtoneWithPermission, so a ringtone request can pass through this screen
   * and then the storage permission dialog.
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
  
  /**
   * Hands a newly loaded or expanded playlist to the service while keeping the service on its
   * current track. A service with no playlist simply takes the new one. A service holding another
   * object with a different id causes an early return, and it keeps playing its own list. With the
   * same id, the current index is carried over after checking it against the service's current
   * item.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null)
      {
        if (!existingPlaylist.isSameInstance(currentPlaylist))
        {
          if (!existingPlaylist.hasSameId(paramPlaylist)) {
            return;
          }
          int index = existingPlaylist.getCurrentIndex();
          // The old index is kept while it still points at the item the service is on; otherwise
          // the item is searched in the new list, first as an item and then by URI. Example: the
          // service is on A and the old list has A at its current index 4, so 4 is applied. If
          // that index no longer holds A and A sits at 6 in the new list, 6 is applied instead. An
          // index of -1 is never applied.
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
        // The state is also copied when the service already holds this same object, so the
        // screen's playlist always reports the service's current state.
        paramPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.retryCount = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored. The single Toast is created on first use and only its text
   * changes after that.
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
   * A textColor of -1 means no colour was given. The toolbar theme's text colour is used instead,
   * and without a toolbar theme activeColor keeps its current value. The inactive tint is a dimmed
   * version of the active one when the theme exists, otherwise the same colour. Shuffle and repeat
   * start with the inactive tint; updateModeIcons switches them to active for modes that are on.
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
   * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
   * stream, and for ringtones a phone radio; each failure shows its own toast. Only after all of
   * them is SetRingtoneService started with the item, the playlist's folder and the
   * RingtoneManager type.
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
   * Moves the playlist's current index, then asks the service to play that index. Without the
   * service nothing is sent, although the index has already moved. The play intent goes through
   * startService as well as any binding. titleView is nulled so updatePlaybackUi looks the view up
   * again and takes the service's now-playing text.
   */
  private void playTrack(int trackIndex)
  {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(trackIndex);
    }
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
        // When not yet bound, binding with the same intent lets onServiceConnected redraw the
        // controls; when already bound, they are redrawn now.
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
  
  /**
   * Accepts only RingtoneManager's ringtone, notification and alarm types; any other value throws
   * IllegalArgumentException. Every caller here passes one of the three.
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
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }
  
  /**
   * Marks this as a top-level screen, so Up in AndromoActivity starts the first parent class with
   * CLEAR_TOP before finishing.
   */
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * statusText is updated even when the view is missing, so the text still reaches
   * onSaveInstanceState.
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
   * The playlist to expand is stored through the manager's static setCurrentPlaylist before
   * startService is called, and the four resource arrays travel as extras. The expander gets the
   * same name and id as the one onCreate builds, with shuffle and repeat from preferences.
   * SAVE_AFTER_EXPANDING is set, and the refresh animation runs until a PLAYLIST_EXPANDED
   * broadcast, or an ERROR broadcast with status ERROR_EXPANDING, stops it.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448545_PlaylistManager.class);
    
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Audio448545/playlist_874716_671315_448545";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();
    
    Audio448545_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448545_track_files);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448545_track_titles);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448545_track_descriptions);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448545_track_types);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448545_playlist.json");
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(localIntent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then scrolls
   * to the row saved as listIndex (0 if none) and starts the cache sync. A pending auto-play track
   * is played only when the service is stopped, or paused on another playlist; otherwise the
   * request is dropped. Example: autoPlayTrack 3 with the service paused on this same playlist
   * leaves playback paused and sets autoPlayTrack to -1.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio448545));
    } else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(currentPlaylist);
      }
    }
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
    if ((cacheService != null) && (currentPlaylist != null) && (cacheSyncTask == null))
    {
      cacheSyncTask = new CacheSyncTask();
      // doInBackground reads everything through this field, so it must be set before execute.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  
  /**
   * A fixed file name in private mode, separate from getPreferences, which is per activity. It
   * holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getSettingsPrefs()
  {
    return getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Reads the stored name back as an enum, OFF when nothing is stored. Enum valueOf throws on an
   * unknown name instead of returning null, so the fallbacks to the playlist, the service and OFF
   * apply only when no preferences object is returned.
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
   * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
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
   * Saves the first fully visible row (0 when none is) as listIndex, plus the playlist's playback
   * state and current track, in this activity's own preferences. It runs on pause and before a
   * refresh, and refreshList scrolls back to listIndex.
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
   * True only when the service holds a playlist with this playlist's id. The seek bar, prev and
   * next, and the service broadcast handling act on this screen only then.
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
   * Before Marshmallow there is no separate grant to check, so the result is always true.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }
  
  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony.
   * That hides the ringtone menu item and blocks setting a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * When the menu item does not exist yet, the animation is deferred through startProgressOnReady,
   * which onCreateOptionsMenu checks.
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
   * Also drops any deferred request, so a menu created later shows no spinner.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressOnReady = false;
  }
  
  /**
   * Redraws all transport controls from the service. With the service on this playlist, the bar is
   * enabled. If the service is prepared, the bar's maximum becomes the duration, the title is
   * replaced only when missing or reading no track, position and total are shown (0:00 for -1),
   * and the progress loop starts while playing. Otherwise the controls reset, the title says no
   * track, blinking stops and the rows are redrawn. The seek bar is looked up on every call
   * because onStop drops it.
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
        // Only user drags act. The service seeks only while it holds this playlist, but the time
        // text follows the thumb either way.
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
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Passes the current playlist to the manager through its static setter before the SAVE intent is
   * sent.
   */
  private void savePlaylistState()
  {
    Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.action.SAVE", null, this, Audio448545_PlaylistManager.class);
    
    localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448545_playlist.json");
    
    Audio448545_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    
    startService(localIntent);
  }
  
  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  /**
   * Stops only once the time view is known, and then forces it visible, so stopping during a
   * hidden phase does not leave the time invisible.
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
  
  /**
   * Negative positions are ignored; any other row starts playing at once.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }
  
  /**
   * Each entry's group id encodes the action and its item id the row, and onContextItemSelected
   * decodes both. Group 6 is track info (only for a row that has an item), 1 ringtone (only with
   * telephony), 2 notification, 3 alarm and 4 share. A missing playlist or invalid position leaves
   * the menu empty.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
  {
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
      if (hasTelephony()) {
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * Used by the base class only for its onResume log line.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio448545_activity_title);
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
   * The parent classes for Up, and for the Up arrow check, come from the activity_000_classes
   * resource array.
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
  
  /**
   * Request 50 comes back from the write-settings screen opened by requestWriteSettings. If the
   * grant is now present and a request is pending, the storage permission step runs next;
   * otherwise the pending request is dropped. Every request code also reaches the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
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
  
  /**
   * Play puts this screen's playlist into the service and plays its current index, or 0 when there
   * is no playlist; pause and stop send plain intents. These three do nothing while audioService
   * is null. Prev and next go to the service only when it holds this playlist; otherwise they just
   * move this playlist's cursor and redraw the rows.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null) {
      int id = paramView.getId();
      if (id == R.id.play)
      {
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
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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
  
  /**
   * The item id is the row position and the group id the action, as set in
   * onCreateItemContextMenu. An id of -1 marks an item without a row and goes to the base class.
   * Handled groups return true even when they find no playlist or item.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int position = paramMenuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    // Only stores the item and shows dialog 3; the lookup itself starts in onPrepareDialog for
    // dialog 3.
    if (groupId == 6)
    {
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if (trackItem != null)
        {
          gettingTrackInfo = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone types first need the write-settings grant; setRingtoneWithPermission then handles
    // the storage permission.
    case 1: 
      if (canWriteSettings()) {
        setRingtoneWithPermission(1, position);
      } else {
        requestWriteSettings(1, position);
      }
      break;
    case 2: 
      if (canWriteSettings()) {
        setRingtoneWithPermission(2, position);
      } else {
        requestWriteSettings(2, position);
      }
      break;
    case 3: 
      if (canWriteSettings()) {
        setRingtoneWithPermission(3, position);
      } else {
        requestWriteSettings(3, position);
      }
      break;
    case 4: 
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if (trackItem != null)
        {
          Intent shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", getListeningText(trackItem));
          startActivity(shareIntent);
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
      break;
    // Download then play: a play intent for this row, carrying the playlist id, the manager's
    // action prefix, the title and a pending load intent, is wrapped in a PendingIntent. That goes
    // to the cache service as the autoplay action, directly when bound, otherwise through a
    // DOWNLOAD intent. Both PendingIntents get fresh request codes from IdGenerator, because
    // PendingIntent reuses an existing one whose intent matches, and extras do not count in that
    // match.
    case 11: 
      if (currentPlaylist != null)
      {
        AudioItem trackItem = currentPlaylist.getItem(position);
        if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = currentPlaylist;
          String title = trackItem.title;
          Intent playIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio448545_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", title);
          }
          Intent loadIntent = Audio448545_PlaylistManager.createLoadIntent(this, "Audio448545_playlist.json");
          playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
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
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Download only, through the bound cache service or a DOWNLOAD intent with AUTOPLAY false.
    // Live streams and items that are not cacheable are skipped.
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
    // Cancelling needs the bound cache service; without it nothing is sent.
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
      return true;
    // Pause and stop act only on the row the service is on within this same playlist; other rows
    // do nothing.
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
    // Rewind: for the track the service is on, seek to 0 and reset its stored cache value. For any
    // other row only the cache value is reset, which needs the cache service. The rows are redrawn
    // only when something was rewound.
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
    // Deletes the cached copy through the bound service, or with a DELETE intent when it is not
    // bound.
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
   * Order matters. super.onCreate sets the layout, so views can be looked up right after it. The
   * controls stub is then inflated and wired, the list set up, saved state restored and the
   * auto-play extra read; only then is the playlist loaded or built, since building calls
   * refreshList on the RecyclerView. Colours are applied last, once the controls exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio448545_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID makes the inflated controls keep the id set in their own layout instead of taking
      // one from the stub.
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
    // The layout must contain this RecyclerView: it is used here and in refreshList and playTrack
    // without a null check.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    
    recyclerView.setLayoutManager(layoutManager);
    if (listeningLabel == -1) {
      listeningLabel = ListeningLabels.getDefaultLabel(this);
    }
    boolean isShowingTrackInfo;
    // Restores what onSaveInstanceState wrote. A restored gettingTrackInfo means a lookup was
    // running, so it counts as track info showing for the load below.
    if (savedInstanceState != null)
    {
      isShowingTrackInfo = savedInstanceState.getBoolean("TrackInfoChanged");
      showingTrackInfo = isShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (gettingTrackInfo != null) {
        isShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoDescription");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoComment");
      trackInfoDescription = savedInstanceState.getString("TrackInfoPlaylist");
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
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayFirstTrack = false;
    
    // If the manager is not busy, an expandable playlist is loaded from its saved file with a
    // maximum age of one day, or 0 when track info was showing before recreation. A non-expandable
    // one is built from the four resource arrays and shown at once. If the manager is busy, a
    // fresh start only recomputes the flags and a running expansion gets its spinner back; the
    // result then arrives by broadcast.
    if (!Audio448545_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio448545_track_types, R.array.Audio448545_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        loadPlaylist((!showingTrackInfo) && (!isShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.name = "Audio448545/playlist_874716_671315_448545";
        Playlist.PlaylistExpander localResourceExpander = localPlaylistExpander.fromResources(this, R.array.Audio448545_track_files, R.array.Audio448545_track_titles, R.array.Audio448545_track_descriptions, R.array.Audio448545_track_types);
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
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio448545_track_types, R.array.Audio448545_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio448545_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    applyThemeColor(-1);
  }
  
  /**
   * Managed dialogs are created once per id and reused until removeDialog discards them; their
   * content is set in onPrepareDialog. Dialog 2 shows track info and clears showingTrackInfo on OK
   * or cancel. Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running lookup,
   * and with no lookup running it only closes.
   */
  @Override
  protected Dialog onCreateDialog(int whichDialog)
  {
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
  
  /**
   * The share item is forced into the action bar. The refresh item stays only while needRefresh is
   * true, and any deferred animation starts now that the item exists; otherwise the item is
   * removed and refreshItem nulled.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    MenuItem share = paramMenu.findItem(R.id.share);
    if (share != null)
    {
      share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      share.setIcon(R.drawable.ic_share_black_24dp);
    }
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
  
  /**
   * A second ad load after the one in onCreate, posted by the base class from onPostCreate.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels a running lookup and drops the service reference; unbinding and receiver cleanup
   * already happen in onStop.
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
  
  /**
   * goto_current_track always answers with the no-current-track toast. Refresh saves the scroll
   * position before expanding. The repeat choices count as handled only when there is a playlist.
   * Share uses, in order, the service's now-playing text plus the URI of a remote item, then the
   * playlist's current item, then the default listening label.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    default: 
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePositionState();
      expandPlaylist();
      handled = true;
      break;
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
      // Example: with nothing prepared and no current index, message is still empty here, so the
      // text names the label chosen in onCreate.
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
  
  /**
   * Saves the scroll row and playback state every time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePositionState();
  }
  
  /**
   * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3 is what
   * starts the lookup.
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
          // A null or empty title shows the track_has_no_title text instead.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each of the five fields shows its heading, divider and text only when non-empty, and
        // hides all three otherwise, so no row from the previous track stays visible.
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
            // Without a description view, the scroll position is not restored.
            return;
          }
          // The scroll is posted so it is applied after the dialog's content has been laid out.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio448545.this.trackInfoScrollY);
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
      // Starts the lookup for the item stored by the track info menu action. A live stream fetches
      // its status with Downloader, unless its URI matches lastBadHtml, in which case empty status
      // is shown directly. Assets and files read their tags with the metadata tasks, both
      // reporting to Audio448545TrackInfoCallback.
      AudioItem item = gettingTrackInfo;
      if (item != null) {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            gettingTrackInfo = item;
            Audio448545TrackInfoResultListener localNetworkMetadataCallback = new Audio448545TrackInfoResultListener(this, item);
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
          Audio448545TrackInfoCallback localFileMetadataCallback = new Audio448545TrackInfoCallback(this, item);
          if (item.isAsset())
          {
            AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(localFileMetadataCallback);
            itemTask = localAssetMetadataTask;
            try
            {
              String assetPath = item.uri;
              String folder = currentPlaylist.folder;
              // Assets inside a playlist folder are opened by a folder-relative path. Example:
              // folder birds and uri lark.mp3 open birds/lark.mp3; a null or empty folder leaves
              // the uri as it is.
              if ((folder != null) && (!"".equals(folder))) {
                assetPath = folder + "/" + assetPath;
              }
              // openFd throws IOException when no such asset exists. The catch then clears the
              // lookup and posts Audio448545EmptyTrackInfoRunnable for this item instead.
              localAssetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
              itemTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Audio448545EmptyTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            FileMetadataTask localFileMetadataTask = new FileMetadataTask(localFileMetadataCallback);
            itemTask = localFileMetadataTask;
            localFileMetadataTask.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        // With no item to look up, Audio448545TrackInfoErrorRunnable is posted instead.
        handler.post(new Audio448545TrackInfoErrorRunnable(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
   * and ALL_TRACKS checks the off entry.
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
  
  /**
   * Request codes 1 to 3 are the ringtone type codes used when asking. A grant applies the sound
   * to pendingTrackIndex, while a denial or an empty result applies nothing. In every case,
   * including codes passed to the base class, the pending request is cleared afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (requestCode)
    {
    case 1: 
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
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Only for expandable playlists. When the screen comes back from the background, the playlist is
   * expanded again if the saved status is EXPANDED, or reloaded with a one-day maximum age if it
   * is SAVED; any other status changes nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus playlistStatus = Audio448545_PlaylistManager.loadStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  /**
   * The scroll position is read from the live dialog only while track info is showing. Otherwise
   * TrackInfoScrollY is not written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("TrackInfoChanged", showingTrackInfo);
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
    
    outState.putString("TrackInfoDescription", trackInfoYear);
    
    outState.putString("TrackInfoComment", trackInfoShoutcast);
    
    outState.putString("TrackInfoPlaylist", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    
    outState.putBoolean("NeedRefreshAction", needRefresh);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the audio service with a START intent only when no bind is done or pending;
   * BIND_AUTO_CREATE creates the service if needed. The cache service is bound while it is not
   * bound, and both receivers are registered when missing. The controls are redrawn at once from
   * what is already known, and the connection callback redraws them again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
      bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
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
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * The playlist is saved only when it is expandable and the manager is not already saving or
   * expanding. The sync is cancelled so the next start runs a new one. The cached title and seek
   * bar references are dropped, so later calls look them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio448545_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistState();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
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
    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
    // The connection callback starts the blink again after the next start.
    stopBlink();
  }
  
  /**
   * A background of -1 leaves the controls' background untouched. The text colour, -1 included,
   * always goes to applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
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
  
  /**
   * The hook that AndromoActivity.onCreate calls before anything else.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
   * current playlist, overwrite its modes with the stored preferences, carry the service's
   * position over, redraw the list and icons, and hand it to the service when allowed. LOADED also
   * saves the playlist and refreshes the controls. NOT_LOADED falls back to expanding, and ERROR
   * stops the spinner only for ERROR_EXPANDING. PLAYLIST_SAVED is received but changes nothing.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean applyToService = true;
      if ("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before currentPlaylist is replaced. The service is updated only when it exists
        // and holds either no playlist or one with the old playlist's id, so a service playing
        // another list is left alone.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(currentPlaylist)))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio448545_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIcons();
          savePlaylistState();
          if (applyToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlayingCurrent()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlink();
          }
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(currentPlaylist)))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio448545_PlaylistManager.getCurrentPlaylist();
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
      else if ("com.mp3.master.kicau.burung.lengkap.Audio448545.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // valueOf throws for a status name that is not a PlaylistStatus constant.
        String statusName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          if (PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
            stopRefreshAnimation();
          }
        }
      }
    }
  }
  
  /**
   * Matches the cache entries for this playlist against the files on disk and against playback,
   * returning true when any entry changed so that onPostExecute redraws the rows. Pinned entries
   * whose file is gone, or whose storage is unavailable, lose their cached flag. Unpinned
   * DOWNLOADED entries become cached when the file exists and NONE when it does not. With the
   * service known, the task also starts queued downloads when auto-download is on, marks stale
   * PLAYING or STREAMING entries STOPPED, and gives the current item its live state. Cancellation
   * is checked before each item.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio448545 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.currentPlaylist.hasSameId(activity.audioService.getPlaylist());
          // With the service on another playlist, isCurrentItem is never used alone: every use
          // below also requires isCurrentPlaylist.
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
              // The current item becomes STREAMING or PLAYING while playing, and PAUSED while
              // paused. A stopped service leaves both its entry and changed as they were.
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
    protected final void onPostExecute(Object result)
    {
      // The Boolean cast matches the autoboxed result of doInBackground. A cancelled task, or a
      // run without changes, leaves the rows as they are.
      Boolean localBoolean = (Boolean)result;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Applies the audio service's broadcasts to the controls, but only while the service holds this
   * playlist; every broadcast is dropped otherwise.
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
        // A missing or unknown STATE extra makes valueOf throw. Preparing shows the pause button
        // and a zeroed position under the new title. Stopped resets position and buttons and
        // blanks the title unless it already reads no track. Playing redraws everything, and
        // Paused shows play and starts the time blinking. The rows are redrawn after every state
        // change.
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
        RecyclerView.Adapter adapter = Audio448545.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action))
      {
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
        // An empty text shows no track. A non-empty one is blanked while the service is stopped,
        // unless the title already reads no track.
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
        // An error message replaces the track title; a broadcast without one changes nothing.
        String errorMessage = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
