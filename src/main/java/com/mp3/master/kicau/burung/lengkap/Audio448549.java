/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of each track. onCreate
 * either builds the playlist directly from string-array resources or asks the playlist manager
 * service to load or expand it; the result then comes back through PlaylistManagerReceiver
 * broadcasts. onStart binds both services and registers the local receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the service references and receivers are only live between
 * those two calls. Playback changes arrive as local broadcasts that update the seek bar, buttons
 * and title. Shuffle and repeat choices are stored in shared preferences and applied to both the
 * local and the service playlist.
 */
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

/**
 * Implementing the adapter listener and callback lets PlaylistAdapter report row clicks and
 * context menu creation straight back here, and the View.OnClickListener handles every button of
 * the bottom control bar through one onClick switch.
 */
public class Audio448549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback {
    /**
     * Dialog ids for the managed dialog API: showDialog passes them to onCreateDialog once and to
     * onPrepareDialog on every show, so the content of both dialogs is filled in at prepare time.
     */
    private static final int DLG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while track details are fetched; preparing it is what actually
     * starts the fetch task.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * retrying the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one reachability object; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms for as long as
     * the service reports playing, so a single post from updatePlaybackUi keeps the display
     * ticking until playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, so a run that is still pending after the activity
                // stops does nothing and does not repost itself.
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the time text then falls
                    // back to 0:00 instead of being formatted.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }

                    // Reposting only while playing ends the loop by itself on pause or stop; a
                    // later Playing broadcast calls updatePlaybackUi, which starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * are what keep each one registered at most once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task exists per start: startCacheSync only creates one while this is null,
     * and onStop cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    // items for delayed track info display
    View trackInfoView;
    /**
     * Scroll offset of the track info text; onSaveInstanceState reads it from the live view and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what DLG_TRACK_INFO displays; showTrackInfo fills them, and they
     * survive recreation through the saved instance state so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; a non-null value after recreation marks the fetch
     * as still pending, which makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata or download task; cancelled in onDestroy and when the user cancels the
     * progress dialog.
     */
    ItemTask trackInfoTask;
    /**
     * Compared against a live stream's URL by isChangedHtml; when they match, onPrepareDialog
     * shows the dialog with an empty status instead of downloading again.
     */
    volatile String lastBadHtml;
    /*
     * Passed/restored state items
     */
    // are we an expandable playlist?
    private boolean playlistExpandable;
    // automatically play the first item?
    private boolean autoPlayFirst;
    // Are we retaining our state from an Activity destruction
    // due to a configuration change?
    private boolean retainingInstance;
    /*
     * UI items
     */
    protected RecyclerView recyclerView;
    /**
     * Reads the first fully visible row in saveListState and scrolls back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The play and pause buttons are looked up lazily and cached; updatePlayPause always shows
     * exactly one of the two when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned on every updatePlaybackUi call and set to null in onStop, which is what ends the
     * progressRunnable loop.
     */
    private SeekBar seekBar;
    /**
     * Set to null in onStop and playTrack so the next setTrackTitle looks it up again;
     * updatePlaybackUi also treats null as a reason to refresh the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved in
     * the instance state and compared against the no_track string to decide whether to replace or
     * blank the title.
     */
    private String statusText;
    /**
     * Assigned in onCreate before onStart uses it to register receivers, so it must not be moved
     * after onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /*
     * Animation items
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept at all; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /*
     * index of the label used when sharing without a track
     */
    int labelIndex = -1;
    /*
     * for processing permissions results
     */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which row a sound request was for while a
     * permission dialog or the write-settings screen is open; every outcome path resets both to
     * -1.
     */
    private int pendingPosition = -1;
    /*
     * Whether the track info dialog is showing
     */
    boolean showingTrackInfo;
    /*
     * Audio playback items
     */
    private Playlist playlist;
    /**
     * Track index taken from the AutoPlayTrack intent extra, -1 for none; whichever of
     * onServiceConnected and refreshList first has both the service and the playlist consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Obtained through the binder in onServiceConnected and cleared in onDestroy; it can be null
     * at any point before connection, so almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * The cache service, bound separately; several context actions fall back to sending intents to
     * AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /*
     * Show toast messages.
     */
    private Toast toast = null;
    /*
     * Colors of the playback controls
     */
    private int activeColor = 0xdfffffff;
    /**
     * applyThemeColors recomputes both colors; inactiveColor becomes a dimmed form of activeColor
     * when a toolbar theme is set, otherwise it equals activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar swatch color, applied to the music control background in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * serviceBound is set in onServiceConnected, while serviceBinding is set before bindService;
     * together they stop onStart or playTrack from binding twice while a connection is pending,
     * and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /*
     * Which context menu and action items are offered
     */
    private boolean showRingtoneItem = true;
    /**
     * The show flags gate both the context menu entries and the handlers for their group ids, so
     * turning one off hides the entry and also ignores the action.
     */
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Binding connection for AudioService. On connect it syncs the local playlist with the one the
     * service may already be playing, then starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name The concrete component name of the service that has
         *             been connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a ServiceBinder from onBind; the service
            // object itself is taken from the binder's reference and may be null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync so the seek bar and buttons reflect whatever the
            // service is already doing.
            updatePlaybackUi();

            // can't get the track title until playing, restart
            // if paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused track of this playlist starts the blinking time display; the Paused
                // broadcast does the same when the pause happens while connected.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The activity may be opening and there may already be a playlist started in the service,
            // take local info, sync the playlist with the service, and start playing.
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated as none, so the local playlist is handed
                // over instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // With matching ids the service's instance is adopted, so both sides share one
                    // object; later isSameInstance checks in setShuffleMode and
                    // syncServicePlaylist depend on this.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // whichever it is, matches what we have,
                        // so it doesn't matter which we use since they
                        // match.
                        audioService.retryCount = 0;
                        // retryCount 0 and auto-play off are reset each time the activity hands
                        // over or adopts a playlist, the same pair used before every play request
                        // in this class.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no playlist, or an empty one, so the local playlist becomes
                    // the service's playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayFirst; both flags are cleared
                // so refreshList does not start playback a second time. For example
                // AutoPlayTrack=3 plays index 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators come from saved preferences rather than the service, so they show the
            // user's last choice even when nothing plays.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name The concrete component name of the service that has
         *             been connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Merges the shared cache file first and then selects the per-activity cache;
            // startCacheSync runs only if the playlist already exists, otherwise refreshList
            // starts the sync later.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Audio448549_cache.dat");
            startCacheSync();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheRequest on disconnect means no request object outlives the service
            // connection that served it.
            cacheRequest = null;
        }
    };
    private CacheRequestTask cacheRequest;
    /**
     * While paused, each tick flips the elapsed-time text between visible and invisible; stopBlink
     * stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog changes from the track info callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Ticks the submenu entries that match the saved modes before the menu shows; any shuffle mode
     * other than SEQUENTIAL checks shuffle_mode_on, and an unlisted repeat mode falls into the OFF
     * case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing. Playlists are compared with hasSameId, not by
        // reference.
        return (audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * hasPlay=true shows the pause button only when the service is playing this playlist; for
     * example a true value while the service plays another playlist still shows play.
     */
    private void updatePlayPause(boolean hasPlay) {
        if (hasPlay) {
            hasPlay = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hasPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hasPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current drawable and tints
     * it with activeColor; any other value dims the icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held: the local playlist, the service playlist, the
     * indicator and the PLAYLIST_MODE preference, then shows the note, if any, as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String note) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service and the activity share one playlist instance it was already
            // shuffled above, so shuffling again is skipped; with no local playlist the service
            // list is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new mode on the
                // very next call, as onClick relies on when the shuffle button is tapped twice.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (note != null && note.length() > 0) {
            showToast(note);
        }
    }

    /**
     * Applies a repeat mode to the service first, then the local playlist, the indicator and the
     * REPEAT_MODE preference; a non-empty note becomes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String note) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (note != null && note.length() > 0) {
            showToast(note);
        }
    }

    /**
     * Both buttons share one click listener, so the caller tells OK from Cancel through the which
     * argument; dismissing by back or outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Reuses one Toast so a rapid series of messages replaces the text shown instead of queueing;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Load up the theme colors for the different controls
     *
     * @param desiredActiveColor the one the swatch says, -1 means it hasn't been set
     */
    private void applyThemeColors(int desiredActiveColor) {
        // With -1 the active color comes from the toolbar theme's text color; when no toolbar
        // theme is set activeColor keeps its previous value.
        if (desiredActiveColor == -1) {
            int globalTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (globalTheme != 0) {
                desiredActiveColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, globalTheme));
                activeColor = desiredActiveColor;
            }
        }
        else {
            activeColor = desiredActiveColor;
        }

        // inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme
        // exists, so without a theme the indicators look the same whether on or off.
        inactiveColor = activeColor;

        int globalTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (globalTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, globalTheme), activeColor);
        }

        // Play, pause, previous, next and the time and title texts take the active color; the
        // shuffle and repeat indicators start dimmed until their update methods recolor them.
        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Get the activity title used for analytics
     *
     * @return the title of the activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio448549_activity_title);
    }

    /**
     * Get the type of Activity for analytics
     *
     * @return the type name of this kind of activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The reachability check is delegated to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the control background untouched; controlColor goes straight to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onStart() {
        // Binding and receiver registration happen here and are undone in onStop, so updates only
        // flow while the activity is visible.
        super.onStart();
        /*
         * during the onStart lifecycle of the activity is when
         * we need to be bound and ready to update.
         */
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart or playTrack before the
        // connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with auto-create; the connection callback merges and
            // selects its cache and then starts the sync.
            bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so one registration exists per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the stopped state at once; the connection callback calls updatePlaybackUi again
        // once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad loader is reset and the playlist status decides what happens next. EXPANDED
        // expands again at once. SAVED loads the saved file with a maximum age of
        // DateUtils.DAY_IN_MILLIS, which is 24 hours.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio448549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // already expanded, load it immediately
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // already expanded, then saved, but destroyed state before loading
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Undoes everything onStart set up and stops the UI updates; the order does not matter here
     * because each step checks its own flag or field.
     */
    @Override
    protected void onStop() {
        super.onStop();
        /*
         * when the activity stops, we stop updating the UI
         * and unbind from the service
         */
        if (playlistExpandable && !Audio448549_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // Cancelled and cleared so the next onStart can create a fresh sync, since startCacheSync
        // refuses while a task is stored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the connection is still pending, because bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views stops progressRunnable and makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The connection callback starts the blink again after the next start.
        stopBlink();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled here so its result never reaches a destroyed activity;
        // gettingTrackInfo is cleared for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate; the scroll position is taken from the
        // live dialog view only while the info dialog shows.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Saving the scroll position on every pause lets refreshList restore it after a restart or
        // reload.
        super.onPause();
        // save the list state (scroll position) to the preferences
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores saved state, then gets a playlist by one of three
     * routes: wait for a load already running, ask the manager to load an expandable playlist, or
     * build it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        /*
         * Set the title
         */
        setToolbarTitle(R.string.Audio448549_activity_title);
        /*
         * Set up click handler for the controller at the bottom.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub; if inflation returns nothing the stub is
        // hidden, and all later lookups check for null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        /*
         * Set up recyclerview
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize is safe here because the list's size does not depend on its rows'
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        /*
         * Get the Activity back to the correct state if it's been destroyed
         */
        if (labelIndex == -1) {
            labelIndex = ListeningLabels.getDefaultLabel(this);
        }

        boolean trackInfoPending = false;
        // Restores every key written in onSaveInstanceState; a restored title is shown right away,
        // before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        /*
         * Check the intent for the track to play automatically
         */
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is always reset on creation, so only an explicit AutoPlayTrack extra can
        // start playback here.
        autoPlayFirst = false;
        // A load is already running in the manager, so no new request is sent; expandability is
        // computed only on a fresh creation, since a restored instance already has it.
        if (Audio448549_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // creating a new one, check to see if we need to do expansion
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448549_track_types, R.array.Audio448549_track_files);
                needRefreshAction = playlistExpandable;
            }
            /*
             * The playlist is coming, we only need to watch what it is doing, since
             * it's going to trigger visible UI changes.
             */
            if (Audio448549_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            /*
             * For an expandable playlist, request loading the saved one.
             * For a simple list from resources, build it here and
             * refresh the UI list.
             */
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448549_track_types, R.array.Audio448549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean ignoreExpireTime = false;
                // A showing dialog or pending fetch requests a maximum age of 0 instead of
                // DAY_IN_MILLIS (24 hours).
                if (showingTrackInfo || trackInfoPending) {
                    ignoreExpireTime = true;
                }
                // maxCacheAge 0 is used when a track info dialog is showing or pending; otherwise
                // the saved playlist may be up to DAY_IN_MILLIS, which is 86400000 ms, old.
                long maxCacheAge = (ignoreExpireTime ? 0L : DateUtils.DAY_IN_MILLIS);
                requestPlaylistLoad(maxCacheAge);
            }
            else {
                /*
                 * for a simple string array resource-based playlist, we
                 * can create it here and refresh the list,
                 * then start if it's marked that way.
                 */
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The name and id match those used in expandPlaylist, so both ways of building the
                // playlist give the same identity.
                playlistExpander.name = "Audio448549/playlist_874716_671315_448549";
                // fromResources reads the files, titles, descriptions and types arrays.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio448549_track_files, R.array.Audio448549_track_titles, R.array.Audio448549_track_descriptions, R.array.Audio448549_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                // Using the class name as the id lets hasSameId match this playlist against the
                // one in the service and against the one built by expandPlaylist.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // For a resource playlist the list is shown at once; refreshList also starts the
                // cache sync and any auto-play.
                refreshList();
            }
        }

        /*
         * allow the music volume to be changed.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        /*
         * Save the display rotation.
         */
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyThemeColors(-1);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(final String current) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(current);
        }
    }

    private void setTimeTotal(final String total) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(total);
        }
    }

    /**
     * Does nothing until timeCurrent has been looked up; otherwise it stops the timer and leaves
     * the time text visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist and its current index, or 0 with no playlist,
            // and starts it through an intent so the service also runs as a started service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist it handles previous; otherwise only the
                // local cursor moves and the list is redrawn so the highlighted row follows it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button flips between the two modes based on the saved preference,
                // not the playlist field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // reading the current mode from preferences; each step shows a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu: the share item is shown as a toolbar action or removed, and the
     * refresh item is kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so startRefreshAnimation can attach the progress view; a
        // deferred animation is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // The scroll position is saved before the expand so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu are applied only when a playlist exists; shuffle
                // choices below are always applied and then passed on to the superclass as
                // unhandled.
                handled = playlist != null;
                if (handled) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service when it has a prepared track: the listening_to
                // text for its now-playing title, then a space and the URI for a remote item.
                // Without a prepared track it comes from the playlist's current item.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the default listening label picked in onCreate is
                // shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }

        if (!handled) {
            return (super.onOptionsItemSelected(item));
        }

        return true;
    }

    /**
     * Context items use the list position as the item id and the action as the group id; -1 is not
     * a row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the index of the context menu item selected
        int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound; without
            // write-settings access the request is parked and the settings screen is offered
            // first.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setAsSound(1, listPosition);
                    }
                    else {
                        requestWriteSettings(1, listPosition);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsSound(2, listPosition);
                    }
                    else {
                        requestWriteSettings(2, listPosition);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsSound(3, listPosition);
                    }
                    else {
                        requestWriteSettings(3, listPosition);
                    }
                    return true;
                }
                break;
            // Group 6 remembers the item and opens the progress dialog; onPrepareDialog starts the
            // fetch from there.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 4:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String share = describeTrack(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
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
                        return true;
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and then plays it: the play request
            // is wrapped in a PendingIntent that the cache service fires once the download is
            // done.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because the platform
                        // otherwise treats intents differing only in extras as the same
                        // PendingIntent and would reuse the old extras.
                        int requestCode = IdGenerator.next();
                        String playlistId = playlist.id;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", listPosition);
                        serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
                        serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", playlistId);
                        serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio448549_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", title);
                        }
                        // A second PendingIntent for loading the saved playlist file travels with
                        // the play request.
                        Intent loadIntent = Audio448549_PlaylistManager.createLoadIntent(this, "Audio448549_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing afterwards, either directly or through a
                // started-service intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download and only works while the cache service is bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing; other rows do nothing.
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // Group 18 restarts the current track from position 0 and resets its stored cache
                // value; for any other row only the cache value is reset, and only when the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(listPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrack(listPosition);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 19:
                // Group 19 deletes the cached copy, directly or through a started-service intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }

        return true;
    }

    /**
     * Formats an item as the listening_to text. For example title "Song", album "A", no artist,
     * year "2001" gives "Song (A, 2001)", followed by a space and the URI for remote items;
     * without a title the URI alone is used, and without either an empty string is formatted.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;
            boolean gotYear = year != null && year.length() > 0;

            title = audioItem.title;
            if (gotAlbum || gotArtist || gotYear) {
                title += " (";
                if (gotAlbum) {
                    title += album;
                    if (gotArtist) {
                        title += ", " + artist;
                    }
                    if (gotYear) {
                        title += ", " + year;
                    }
                }
                else if (gotArtist) {
                    title += artist;
                    if (gotYear) {
                        title += ", " + year;
                    }
                }
                else if (gotYear) {
                    title += year;
                }
                title += ")";
            }

            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
        }
        else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Creates the two managed dialogs once; their content is filled in onPrepareDialog. Both the
     * OK button and cancelling the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case DLG_TRACK_INFO:
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                adBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = adBuilder.create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so the next request
                // builds it from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * right fetch for the item in gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    TextView dataView;
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);
                            // restore any saved scroll position, we've got to
                            // wait until the UI is updated in order to scroll
                            // it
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
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Three fetch routes: a live stream is downloaded with Downloader, an asset is read
            // with AssetMetadataTask and any other item with FileMetadataTask. Each result returns
            // through its listener.
            case DLG_GETTING_TRACK_INFO:
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        // live stream, request the station information
                        AudioItem audioItem = gettingTrackInfo;
                        String url = audioItem.uri;
                        // A live stream URL equal to lastBadHtml is not downloaded again; the
                        // dialog is shown at once with an empty status.
                        if (isChangedHtml(url)) {
                            gettingTrackInfo = audioItem;

                            Audio448549TrackInfoResultListener listener = new Audio448549TrackInfoResultListener(this, audioItem);

                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    }
                    else {
                        AudioItem audioItem = gettingTrackInfo;
                        gettingTrackInfo = audioItem;

                        TrackInfoListener listener = new TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fullPath = audioItem.uri;
                                // Assets sit under the playlist folder when one is set; for
                                // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    fullPath = playlist.folder + "/" + fullPath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // no track to get the information for
                    if (handler != null) {
                        // Preparing with no pending item posts the error runnable instead of
                        // starting a task.
                        handler.post(new Audio448549TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Show the track info dialog for an item.
     *
     * @param audioItem the item whose information is shown
     * @param status the stream's status, if any
     */
    void showTrackInfo(final AudioItem audioItem,
                       final StreamStatus status) {
        trackInfoTask = null;

        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");
                    String trackTitle;
                    String shoutcastLabel;

                    // Stream details appear only when status is not the StreamStatus.empty()
                    // instance; the comparison is by reference. The song title is added after two
                    // line separators only when it is non-empty.
                    if (status != null && status != StreamStatus.empty()) {
                        String songTitle = status.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackTitle = audioItem.title + separator + separator + status.getSongTitle();
                        }
                        else {
                            trackTitle = audioItem.title;
                        }
                        // The status block reads online when streamStatus is non-zero and offline
                        // at zero, followed by current and unique listeners, peak, maximum and
                        // bitrate, each on its own line.
                        shoutcastLabel = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, status.peakListeners) + separator + getString(R.string.metadata_max_listeners, status.maxListeners) + separator + getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    else {
                        shoutcastLabel = "";
                        trackTitle = audioItem.title;
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastLabel;
                    // Artist, album and year are emptied so those sections stay hidden in this
                    // dialog; only the title, the status and the description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isChangedHtml(final String fromUrl) {
        return fromUrl != null && fromUrl.equals(lastBadHtml) == false;
    }

    /**
     * Clears the pending fetch and its task reference.
     */
    void clearTrackInfoCallback() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Resets the stored scroll offset so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void acquireTrackInfoDialogLock() {
    }

    /**
     * Negative indexes are ignored; any other row plays through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and the position
     * becomes the item id. Track info is offered only when the row has an item, and the ringtone
     * entry only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // setting a ringtone needs a phone
            if (showRingtoneItem && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local cursor first, then sends a play request only when the adapter has an item at
     * the index and a service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so it is looked up again on the next title update.
            trackTitleView = null;
            // A play request while unbound binds again with the same intent; once bound, the UI is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /*
     * requestCode: 1 ringtone, 2 notification, 3 alarm
     */
    private void setAsSound(int requestCode,
                            int listPosition) {
        // The request is stored first so the permission callbacks, which only receive a request
        // code, can find the row again through pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = listPosition;

        // Writing the sound file needs external storage permission; without it the user is asked,
        // after a rationale dialog when the platform calls for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is passed as the permission request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio448549.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // With permission already granted the request is served at once and the pending fields are
        // reset.
        switch (requestCode) {
            case 1:
                setAudioAs(listPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(listPosition, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /*
     * soundType: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setAudioAs(int listPosition, int soundType) {
        // Storage must be mounted; live streams are refused, and so is a ringtone on a device
        // without a phone. Otherwise SetRingtoneService receives the item, the playlist folder and
        // the sound type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // see if we have a valid audioItem
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    // with a ringtone, we need to have a phone
                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio448549.this, SetRingtoneService.class);
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event": the lowercased "Audio" with the suffix added.
     */
    static private String getEventName() {
        String eventName = "Audio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * Show that the service is doing some work
     */
    private void startRefreshAnimation() {
        // if the refresh item isn't there yet, start when the menu is ready
        boolean isNotReady = false;
        // With no refresh item yet, startProgressWhenReady records that onCreateOptionsMenu should
        // start the animation; with an item the flag is cleared.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else {
            isNotReady = true;
        }
        startProgressWhenReady = isNotReady;
    }

    /**
     * Show that the service is done, or not doing it
     */
    private void stopRefreshAnimation() {
        // Removing the action view restores the plain refresh icon, and the deferred start is
        // cancelled as well.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole control bar from the service: enabled seek bar, duration, position, title
     * and play/pause state when the service plays this playlist; otherwise everything is reset to
     * the stopped look.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no view yet, no
                    // status text, or the status still reads no_track, so a title set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Duration uses the same -1 rule as the position: -1 shows 0:00.
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTimeTotal(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    // Starts the once-per-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service is playing this playlist; the
                // elapsed time follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences, which saveListState uses for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing REPEAT_MODE key yields OFF; the fallbacks to the playlist and then the service
     * apply only when no preferences object is returned. valueOf needs the stored text to be an
     * exact constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default for a missing PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in activeColor,
     * and ALL_TRACKS the plain icon in activeColor; an unknown mode is dimmed and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Get the list scroll position and list index, so the Activity will be
     * repositioned properly if the list order changes or it's started again.
     */
    private void saveListState() {
        // Stores the first fully visible row, with 0 when none is, for example while the list is
        // empty, plus the playback state name and current index when a playlist exists.
        if (layoutManager != null) {
            // Read scroll position.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs the cache sync once per start, as soon as both the cache service and the list are there.
     */
    private void startCacheSync() {
        // The null check on cacheSyncTask is what limits the sync to one per start; both the cache
        // connection and refreshList call this, and whichever runs second with both parts present
        // starts it.
        if (audioCacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio448549.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row, starts the cache sync and
     * then decides on auto-play.
     */
    private void refreshList() {
        // if recyclerView isn't ready yet, don't try to set it
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as context, listener and callback so row clicks and context
            // menus come back here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448549));
        }
        else {
            // have to cast to the adapter first
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        startCacheSync();

        // Auto-play starts only when the service is stopped, or paused while holding another
        // playlist. For example, a service paused on this playlist keeps its pause and the request
        // is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean canStartAnyway = audioService.isStopped();
                boolean stoppedIntentionally = audioService.isPaused();
                if (canStartAnyway || (stoppedIntentionally && !serviceHasOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The index is cleared even when nothing was started, so a later refresh never
                // plays it.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean serviceHasOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean canStartAnyway = audioService.isStopped();
                boolean stoppedIntentionally = audioService.isPaused();
                if (canStartAnyway || (stoppedIntentionally && !serviceHasOurPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /*
     * Hand the loaded playlist to the service, keeping the service's
     * current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service without losing its place. When the
        // service already holds a playlist that neither matches the old local one nor has the same id as
        // the new one, this returns early and the service keeps its own list. Otherwise the
        // current track is carried over and the service's playback state is copied onto the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            // The index carries over from the service when its current item still sits there;
            // otherwise the item is searched in the new playlist, first as an item and then by
            // URI. For example, after a reload that moves the track from 5 to 7, indexOf finds 7.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // transfer state and other volatile info
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service holds any playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Seeds the manager with a playlist built the same way, with the same name and id, as in
     * onCreate, then asks it to expand from the resource arrays and save to the JSON file; the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448549_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio448549/playlist_874716_671315_448549";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.id = getClass().getName();

        Audio448549_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448549_track_files);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448549_track_titles);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448549_track_descriptions);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448549_track_types);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448549_playlist.json");
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /*
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager before startService so the save request finds it.
        Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.action.SAVE", null, this, Audio448549_PlaylistManager.class);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448549_playlist.json");
        Audio448549_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /*
     * Ask the playlist manager to load the saved playlist, if it isn't
     * older than the given age.
     */
    private void requestPlaylistLoad(long ttl) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no fresh enough
        // file exists, in which case the receiver falls back to expandPlaylist.
        Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.action.LOAD", null, this, Audio448549_PlaylistManager.class);
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448549_playlist.json");
        intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    private boolean hasPhone() {
        /*
         * Wi-Fi only devices have no phone, so a ringtone can't be set.
         */
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules a phone
        // out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        /*
         * Before Marshmallow, WRITE_SETTINGS is granted at install time.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Settings.System.canWrite exists only from API 23, hence the version guard around the
            // call.
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettings(int rtype,
                                      int listPosition) {
        // Parks the request, then offers the system write-settings screen for this package; the
        // answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
        pendingRequestCode = rtype;
        pendingPosition = listPosition;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mp3.master.kicau.burung.lengkap"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to the display name used in the error toasts of setAudioAs.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameResource = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResource = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeNameResource);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // On return from the settings screen with access granted, the parked request is replayed
        // through setAsSound, which may still ask for storage permission; without access it is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setAsSound(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The cases match the request codes set in setAsSound. Alarm (3) is forwarded as sound
        // type TYPE_ALARM, the same mapping setAsSound uses.
        switch (requestCode) {
            // Only a first result of PERMISSION_GRANTED serves the request; the pending fields are
            // cleared afterwards for every request code, the default case included.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                /*
                 * Let superclass handle it
                 */
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a failed load triggers an expansion, and an expansion error
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Linkage is judged before the playlist is replaced: the service counts as ours
                // when it has no playlist or one with the old local id.
                boolean serviceIsLinkedToUs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio448549_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Saved shuffle and repeat modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The freshly loaded playlist is saved again before it is handed to a linked
                    // service.
                    savePlaylist();
                    if (serviceIsLinkedToUs) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    // can't get the track title until playing, restart
                    // if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio448549_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager has no playlist to hand back.
                stopRefreshAnimation();
            }
            else if ("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no operation on saving the playlist at this time
            }
            else if ("com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra must be an exact PlaylistStatus name for valueOf; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receiver for the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // the results are not handled
            String action = intent.getAction();
            if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /*
     * AudioCacheServiceReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // NOP at this time
        }
    }

    /*
     * Receives the playback broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from service broadcasts, ignoring all of them unless the service
         * is playing this playlist.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            /*
             * only react when the service is playing this playlist
             */
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
                intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and a pause button with the time reset; Stopped
                // resets the time and shows play; Playing redraws through updatePlaybackUi; Paused
                // shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar has been looked up, for example
                // before updatePlaybackUi has run.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped and the title does not already read no_track.
                String text = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on a track change
            }
            else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the error message.
                String errorInfo = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
                if (errorInfo != null) {
                    setTrackTitle(errorInfo);
                }
            }
        }
    }

    /**
     * Run the cache synchronization task in the background to update the status
     * displays.
     *
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        /**
         * Must be set before execute, as startCacheSync does; the background loop reads the
         * activity's playlist and services through it.
         */
        Audio448549 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Walks the playlist and reconciles each cached entry with the files on disk and, when
            // the audio service is bound, with what is playing; it returns whether anything
            // changed.
            boolean didSync = false;
            int count;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // The current item is compared only when this playlist is the service's, so an
                    // empty placeholder item is used otherwise.
                    AudioItem currentPlayingItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentPlayingItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when storage is unavailable, its file
                                // name is empty, or the file no longer exists under the cache
                                // path.
                                if (cacheItem.pinned) {
                                    boolean isCached;
                                    // A pinned entry stays pinned only if storage is available
                                    // and its file still exists in the cache path. For example,
                                    // with no storage available, every pinned entry is unpinned.
                                    isCached = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    // the cached file is gone or shouldn't be kept, unpin it
                                    if (!isCached) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        didSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean isCached;
                                    // A finished download is pinned when there is storage and its
                                    // file exists. Otherwise it drops back to NONE so the list no
                                    // longer shows it as downloaded.
                                    isCached = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (isCached) {
                                        // was downloaded, mark it as kept in the cache
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    didSync = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only cacheable, non-live items.
                                if (autoCache && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    // not playing this item any more
                                    if (!currentPlaylistIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                        didSync = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, PAUSED
                            // while paused; stopped leaves it as is.
                            if (currentPlaylistIsPlaying) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        didSync = true;
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STREAMING);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PLAYING);
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        didSync = true;
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run; playback markers are
                    // left untouched.
                    count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean isCached;
                                    isCached = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    // the cached file is gone or shouldn't be kept, unpin it
                                    if (!isCached) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        didSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean isCached;
                                    isCached = storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (isCached) {
                                        // was downloaded, mark it as kept in the cache
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    didSync = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return didSync;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object results) {
            // The list is redrawn only when the sync changed something and was not cancelled, and
            // only while the RecyclerView exists.
            Boolean booleanResult = (Boolean)results;
            if (!isCancelled() && booleanResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
