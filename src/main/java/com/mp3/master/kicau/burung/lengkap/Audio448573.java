/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, shuffle, repeat,
 * seek bar and time texts), and drives a bound playback service and a bound cache service from it.
 * The playlist is either built at once from resource arrays or loaded or expanded by a playlist
 * manager service, which answers with local broadcasts handled by PlaylistManagerReceiver. The
 * activity hands the playlist to AudioService and sends it play, pause, stop and skip intents; the
 * service reports state, position and title back through broadcasts handled by
 * AudioServiceReceiver. Service binding and receiver registration happen in onStart and are undone
 * in onStop. Row context menus offer track info, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound after the needed permissions. Shuffle and repeat modes are
 * kept in shared preferences and read back through getShuffleMode and getRepeatMode.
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

/**
 * The activity is its own click listener for the player bar and its own adapter listener and
 * callback, so row taps arrive in onItemClick and long presses arrive in onCreateItemContextMenu.
 */
public class Audio448573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {

		}
	}

	/**
	 * Turns local broadcasts from the playback service into player bar updates. onStart registers
	 * it for five actions and onStop unregisters it, so it only runs while the activity is
	 * started.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String aAction = aIntent.getAction();

			// Broadcasts are dropped unless the service is bound and holds a playlist with this
			// screen's playlist id, so playback of another playlist never changes this bar.
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(aAction) == true) {
				String aNewState = aIntent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
				aIntent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
				// A missing extra or an unknown name throws instead of falling to the default
				// branch.
				switch( AudioService.PlaybackState.valueOf(aNewState) ) {
					// Preparing counts as playing, so the pause button shows at once. The seek bar
					// and current time return to zero until position broadcasts arrive.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast that comes first
						// after a restart looks the view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared unless it already shows the no-track placeholder,
						// so the placeholder survives a stop.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button again and starts the blink timer, which makes
					// the current time flash until stopBlink runs on the next Preparing, Stopped
					// or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}

				// Every state change redraws the whole list so that rows can show the new playback
				// state. recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
				if (aAdapter != null)
					aAdapter.notifyDataSetChanged();

				return;
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(aAction) == true) {
				// The position goes straight onto the seek bar, whose maximum refreshPlayerUi sets
				// from the service duration, so both use the service's units. Position broadcasts
				// that arrive while seekBar is null are dropped.
				if (seekBar != null) {
					int aPosition = aIntent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(aPosition);
					setCurrentTimeText(TimeFormatter.format(aPosition));
				}

				return;
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(aAction) == true) {
				String aTitle = aIntent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
				// A missing or empty title becomes the no-track placeholder. When the service is
				// stopped and the bar does not already show the placeholder, the title is blanked
				// instead of shown.
				if ((aTitle == null) || (aTitle.length() == 0))
					aTitle = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					aTitle = "";
				setTrackTitle(aTitle);

				return;
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(aAction) == true) {
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(aAction) == true) {
				// An error message replaces the track title. A broadcast without a message leaves
				// the title unchanged.
				String aErrorMessage = aIntent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
				if (aErrorMessage != null)
					setTrackTitle(aErrorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String aAction = aIntent.getAction();

			if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(aAction) == true) {
			}
			else if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(aAction) == true) {
			}
		}
	}

	/**
	 * Handles the replies of the playlist manager service to load, expand and save requests. It
	 * swaps in the playlist that the manager holds in its static current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String aAction = aIntent.getAction();

			if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(aAction) == true) {
				// This is worked out before the playlist field is replaced, so it compares the
				// service playlist with the old list. It is true when the service is bound and has
				// no playlist or one with the same id, and false when the service is unbound.
				boolean aPlaylistIsCurrent = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().hasSameId(playlist) == false)))
					aPlaylistIsCurrent = false;

				// The modes are read from preferences before the swap, so the user's current
				// shuffle and repeat choices overwrite whatever modes the loaded list carried.
				Playlist.RepeatMode aRepeatMode = getRepeatMode();
				Playlist.ShuffleMode aShuffleMode = getShuffleMode();

				// A null result from the manager leaves the shown list, the service and the
				// buttons untouched.
				Playlist aLoadedPlaylist = Audio448573_PlaylistManager.getCurrentPlaylist();
				if (aLoadedPlaylist != null) {
					playlist = aLoadedPlaylist;
					playlist.repeatMode = aRepeatMode;
					playlist.shuffleMode = aShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// Saving right after a load writes the list back with the modes applied above,
					// through the manager's SAVE action.
					savePlaylist();

					// The service gets the new instance only when it was already using this
					// playlist, so playback of another playlist is not replaced. retryCount is
					// reset with it.
					if (aPlaylistIsCurrent == true) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					// The blink is restarted when this playlist is paused, so the current time
					// keeps flashing after the list is replaced.
					if ((audioService != null) && (isPlayingCurrentPlaylist() == true) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(aAction) == true) {
				// When the saved playlist could not be loaded, the activity falls back to a fresh
				// expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(aAction) == true) {
				// Same swap as for a load, but the player bar is not refreshed and nothing is
				// saved here; the expand request already asks the manager to save after expanding.
				boolean aPlaylistIsCurrent = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().hasSameId(playlist) == false)))
					aPlaylistIsCurrent = false;

				Playlist.RepeatMode aRepeatMode = getRepeatMode();
				Playlist.ShuffleMode aShuffleMode = getShuffleMode();

				Playlist aLoadedPlaylist = Audio448573_PlaylistManager.getCurrentPlaylist();
				if (aLoadedPlaylist != null) {
					playlist = aLoadedPlaylist;
					playlist.repeatMode = aRepeatMode;
					playlist.shuffleMode = aShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (aPlaylistIsCurrent == true) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner is hidden even when the manager delivered no playlist, so a
				// finished expansion never leaves the spinner running.
				hideRefreshMenu();
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(aAction) == true) {
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.ERROR".equals(aAction) == true) {
				String aStatusString = aIntent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
				if (aStatusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus constant
					// name.
					PlaylistStatus aStatus = PlaylistStatus.valueOf(aStatusString);
					if ((aStatus == PlaylistStatus.ERROR_SAVING) || (aStatus == PlaylistStatus.ERROR_LOADING)) {
					}
					else if (aStatus == PlaylistStatus.ERROR_EXPANDING) {
						// An expansion error only stops the spinner. Save and load errors change
						// nothing on screen.
						hideRefreshMenu();
					}
				}
			}
		}
	}

	/**
	 * Lowercases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	static private boolean logEnabled = true;

	private static AndromoActivity.ParentReachability parentResolver = new AndromoActivity.ParentReachability();

	/**
	 * -1 means no label is chosen yet. onCreate replaces it with the default label, which the
	 * share texts use when there is nothing better to say.
	 */
	int listeningLabel = -1;

	/**
	 * Background colour from the toolbar swatch. onToolbarSwatchReady also paints the music
	 * controls layout with it.
	 */
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These two hold the sound type (1 ringtone, 2 notification, 3 alarm) and the row that wait
	 * for a permission answer. -1 means nothing is pending, and each result or refusal puts both
	 * back to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A receiver field is non-null exactly while that receiver is registered, which lets onStart
	 * and onStop check the field before registering or unregistering.
	 */
	private Audio448573.AudioServiceReceiver audioServiceReceiver;
	private Audio448573.SetRingtoneReceiver setRingtoneReceiver;
	private Audio448573.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio448573.CacheSyncTask cacheSyncTask;

	/**
	 * One toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * iconColor is the colour for active controls and tintColor a dimmed one for inactive shuffle
	 * and repeat indicators. applyThemeColors replaces both.
	 */
	private int iconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while the callback is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled on every blink tick to flip the current time between visible and invisible.
	 */
	private boolean indicatorVisible = false;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the view when the flag is true and hides it otherwise, then flips
			// the flag. Starting from false: hidden, then shown, then hidden again, and so on.
			if (currentTimeView != null) {
				if (indicatorVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so runnables posted from background metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Track index taken from the launch intent, or -1 for none. The connection callback or
	 * refreshList plays it once and then puts it back to -1.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * needRefresh decides whether the refresh menu item is kept. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
	 * then applies it. It is also saved across recreation.
	 */
	private boolean refreshInProgress;

	/**
	 * The list on screen. When the service holds a list with the same id, the connection callback
	 * replaces this with the service's instance so that both share one object.
	 */
	private Playlist playlist;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes out of the binder's reference. The null checks below cover
			// the case where that reference yields null.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if ((audioService != null) && (isPlayingCurrentPlaylist() == true) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist aServicePlaylist = audioService.getPlaylist();

				// A service without a playlist or with an empty one takes this screen's list, with
				// retries reset and auto-play off.
				if ((aServicePlaylist == null) || (aServicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// For the same playlist, the service's instance is adopted so the current
					// index and playback state shown match the service. The adapter is switched to
					// the same instance. A playlist with another id is left alone.
					if (playlist.hasSameId(aServicePlaylist)) {
						playlist = aServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter aAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (aAdapter != null)
							aAdapter.setPlaylist(aServicePlaylist);
					}
				}

				// The track from the launch intent wins over shouldAutoPlay. Both are cleared
				// afterwards so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay == true) {
					playTrack(0);
					shouldAutoPlay = false;
				}
			}

			// The indicator buttons are redrawn from the stored preferences once the service is
			// known.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// mergeCache runs before selectCache, and both run before the sync task starts, so the
			// task reads entries from the selected cache.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Audio448573_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The pending cache request is dropped together with the connection.
			cacheRequest = null;
		}
	};

	private CacheRequestTask cacheRequest;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, restored after recreation and put back to zero
	 * for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. A non-null value means the progress dialog is pending, and
	 * it is saved as a Parcelable across recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata fetch. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	ItemTask metadataTask;
	/**
	 * Volatile, so a write from another thread is seen by the UI thread. isDifferentHtml compares
	 * stream URLs against it.
	 */
	volatile String lastBadHtml;

	/**
	 * Mirror of the track title text, kept even when the title view is missing. It is saved with
	 * the instance state and compared with the no-track placeholder.
	 */
	private String statusText;

	private SeekBar seekBar;

	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * present. onCreate starts it at false.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Whether the track arrays need expansion by the playlist manager. It decides between loading
	 * and building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// When the user comes back with the permission, the stored ringtone request continues, and
		// it may still ask for the storage permission.
		switch( requestCode ) {
			case 50:
				if (canWriteSettings() == true) {
					if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
						handleRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
				else {
					// Without the permission the pending request is dropped, so a later grant does
					// not act on an old row.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View aView) {
		if (aView == null)
			return;

		int aId = aView.getId();

		if (aId == R.id.play) {
			// Play replaces whatever the service holds with this screen's list and starts the
			// service's PLAY action at the list's current index, or at 0 when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent aServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int aTrackIndex = 0;
				if (playlist != null)
					aTrackIndex = playlist.getCurrentIndex();
				aServiceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", aTrackIndex);
				aServiceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
				startService(aServiceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (aId == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (aId == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (aId == R.id.prev) {
			// When the service plays this playlist, skipping is left to the service. Otherwise
			// only the list's current index moves and the list is redrawn; nothing starts playing.
			if (isPlayingCurrentPlaylist() == true)
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
					if (aAdapter != null)
						aAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio448573.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (aId == R.id.next) {
			if (isPlayingCurrentPlaylist() == true)
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
					if (aAdapter != null)
						aAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio448573.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (aId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (aId == R.id.indicator_repeat) {
			Playlist.RepeatMode aRepeatMode = getRepeatMode();

			// Each tap moves the repeat mode one step round the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, with a toast each time.
			switch (aRepeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		int aPosition;
		AudioItem aItem;

		// Menu items without an id go to the base class. Every other item carries the row position
		// as its id and the action as its group id.
		if (aMenuItem.getItemId() == -1)
			return super.onContextItemSelected(aMenuItem);

		aPosition = aMenuItem.getItemId();

		switch( aMenuItem.getGroupId() ) {
			// Group 6 stores the row's item and shows progress dialog 3. Its onPrepareDialog
			// starts the metadata fetch for gettingTrackInfo.
			case 6:
				if (playlist != null) {
					aItem = playlist.getItem(aPosition);
					if (aItem != null) {
						aItem.type.isLiveStream();
						gettingTrackInfo = aItem;
						showDialog(3);
					}
				}
				return true;
			case 1:
				// Groups 1 to 3 first need the write-settings permission. Without it a dialog
				// leads to the system settings screen, and onActivityResult resumes the same
				// request afterwards.
				if (ringtoneMenuEnabled == true) {
					if (canWriteSettings() == true)
						handleRingtonePermission(1, aPosition);
					else
						requestWriteSettingsPermission(1, aPosition);
				}
				return true;
			case 2:
				if (notificationMenuEnabled == true) {
					if (canWriteSettings() == true)
						handleRingtonePermission(2, aPosition);
					else
						requestWriteSettingsPermission(2, aPosition);
				}
				return true;
			case 3:
				if (alarmMenuEnabled == true) {
					if (canWriteSettings() == true)
						handleRingtonePermission(3, aPosition);
					else
						requestWriteSettingsPermission(3, aPosition);
				}
				return true;
			case 4:
				// Sharing sends the row's now-playing text as plain text through a chooser-less
				// ACTION_SEND. With no playlist or no item, a toast is shown and nothing is sent.
				if (shareMenuEnabled == true) {
					Intent aIntent = null;
					if (playlist != null) {
						aItem = playlist.getItem(aPosition);
						if (aItem != null) {
							String aSubject = buildNowPlayingText(aItem);
							if (aSubject.length() == 0)
								aSubject = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
							aIntent = new Intent(android.content.Intent.ACTION_SEND);
							aIntent.setType("text/plain");
							aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aSubject);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (aIntent != null)
						startActivity(aIntent);
				}
				return true;
			// Download-then-play applies only to cacheable items that are not live streams. The
			// PLAY intent carries the row, the playlist id, the manager prefix, the title and a
			// nested PendingIntent that reloads the saved playlist file.
			case 11:
				if (playlist != null) {
					aItem = playlist.getItem(aPosition);
					if ((aItem != null) && aItem.isCacheable() && (aItem.type.isLiveStream() == false)) {
						// Both PendingIntents get fresh request codes from IdGenerator, so they
						// are not mistaken for earlier ones that have equal intents.
						int aRequestCode = IdGenerator.next();
						Playlist aPlaylist = playlist;
						String aTitle = aItem.title;
						Intent aPlayIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null, this, AudioService.class);
						aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", aPosition);
						aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
						if (aPlaylist != null)
							aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", aPlaylist.id);
						aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio448573_PlaylistManager.getPrefix());
						if ((aTitle != null) && (aTitle.isEmpty() == false))
							aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", aTitle);
						Intent aLoadIntent = Audio448573_PlaylistManager.buildLoadIntent(this, "Audio448573_playlist.json");
						aPlayIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), aLoadIntent, 0));
						PendingIntent aAutoPlayIntent = PendingIntent.getService(this, aRequestCode, aPlayIntent, 0);
						if (aAutoPlayIntent != null) {
							// A bound cache service gets the request directly. Otherwise a
							// DOWNLOAD intent starts the service with the same URI and auto-play
							// intent.
							if (audioCacheService != null)
								audioCacheService.download(aItem.uri, false, true, aAutoPlayIntent);
							else {
								Intent aCacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								aCacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", aItem.uri);
								aCacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
								aCacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", aAutoPlayIntent);
								startService(aCacheIntent);
							}
							// The break leads to the final return true below, after the download
							// request has been handed over.
							break;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					aItem = playlist.getItem(aPosition);
					if (aItem != null) {
						// Download without auto-play, again only for cacheable items that are not
						// live streams. It goes directly to the bound cache service or through a
						// DOWNLOAD intent.
						if (aItem.isCacheable() && (aItem.type.isLiveStream() == false)) {
							if (audioCacheService != null)
								audioCacheService.startDownload(aItem.uri);
							else {
								Intent aCacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								aCacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", aItem.uri);
								aCacheIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
								startService(aCacheIntent);
							}
							return true;
						}
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the bound cache service; without it the menu item
				// does nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					aItem = playlist.getItem(aPosition);
					if (aItem != null) {
						audioCacheService.cancelDownload(aItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				// Groups 14 and 15 play the row and then leave through the final return true.
				playTrack(aPosition);
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the row is the current track of the service's
					// copy of this playlist. Rows of a list the service is not playing are
					// ignored.
					boolean aIsCurrent = (playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrentIndex(aPosition) == true));
					if (aIsCurrent == true) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
				}
				return true;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean aIsCurrent = (playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrentIndex(aPosition) == true));
					if (aIsCurrent == true) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
				}
				return true;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean aUpdate = false;
					// Rewind seeks the service to 0 when the row is the current track, and in both
					// cases sets the row's stored cache value to 0. Without the cache service,
					// rows that are not current are left as they are.
					boolean aIsCurrent = (playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrentIndex(aPosition) == true));
					if (aIsCurrent == true) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemValue(playlist.getUri(aPosition), 0);
						aUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(aPosition), 0);
						aUpdate = true;
					}
					if (aUpdate == true) {
						RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
						if (aAdapter != null)
							aAdapter.notifyDataSetChanged();
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					aItem = playlist.getItem(aPosition);
					if (aItem != null) {
						// Deleting the cached copy goes directly to the bound cache service or
						// through a DELETE intent when it is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(aItem.uri);
							return true;
						}
						else {
							Intent aDeleteServiceIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							aDeleteServiceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", aItem.uri);
							startService(aDeleteServiceIntent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(aMenuItem);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448573_activity_title);

		boolean aShowingTrackInfo = false;
		// The music controls stub is inflated with NO_ID as its inflated id, so the inflated root
		// keeps the id from its layout file. The views below are looked up inside it.
		ViewStub aStub = (ViewStub)findViewById(R.id.music_controls);
		if (aStub != null) {
			aStub.setLayoutResource(R.layout.music_controls);
			aStub.setInflatedId(View.NO_ID);
			View aInflated = aStub.inflate();
			if (aInflated == null)
				aStub.setVisibility(View.GONE);
		}

		// playButton and pauseButton stay cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton aPrevButton = (ImageButton)findViewById(R.id.prev);
		if (aPrevButton != null)
			aPrevButton.setOnClickListener(this);

		ImageButton aNextButton = (ImageButton)findViewById(R.id.next);
		if (aNextButton != null)
			aNextButton.setOnClickListener(this);

		ImageButton aShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (aShuffleButton != null)
			aShuffleButton.setOnClickListener(this);

		ImageButton aRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (aRepeatButton != null)
			aRepeatButton.setOnClickListener(this);

		// The layout must contain the recycler view; later code calls it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningLabel == -1)
			listeningLabel = ListeningLabels.getDefaultLabel(this);

		// After recreation a stored gettingTrackInfo means a fetch was under way, which counts as
		// a track info dialog being shown when the playlist is loaded below.
		if (savedInstanceState != null) {
			aShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = aShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				aShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent aIntent = getIntent();
		if (aIntent != null) {
			// -1 when the launch intent asks for no track.
			autoPlayTrack = aIntent.getIntExtra("AutoPlayTrack", -1);
			aIntent.getBooleanExtra("fromNotification", false);
		}

		shouldAutoPlay = false;

		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file and gets a refresh menu item. Any other playlist is built straight
		// from the resource arrays and shown at once.
		if (Audio448573_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448573_track_types, R.array.Audio448573_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms. With a track info dialog open or pending, 0
				// is passed instead.
				long aMaxAge = 24 * 60 * 60 * 1000; // 1 Day in millisecs
				if (showingTrackInfo || aShowingTrackInfo)
					aMaxAge = 0;
				loadPlaylist(aMaxAge);
			}
			else {
				Playlist.PlaylistExpander aExpander = new Playlist.PlaylistExpander(this);
				aExpander.name = "Audio448573/playlist_874716_671315_448573";
				Playlist.PlaylistExpander aTrackExpander = aExpander.fromResources(this, R.array.Audio448573_track_files, R.array.Audio448573_track_titles, R.array.Audio448573_track_descriptions, R.array.Audio448573_track_types);
				aTrackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				aTrackExpander.shuffleMode = getShuffleMode();
				aTrackExpander.repeatMode = getRepeatMode();
				// The class name becomes the playlist id, which every hasSameId check against the
				// service playlist relies on.
				aTrackExpander.id = getClass().getName();
				playlist = aTrackExpander.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy, the activity waits for its broadcast. playlistExpandable
			// and needRefresh are worked out here only on a fresh start, because after recreation
			// they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio448573_track_types, R.array.Audio448573_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio448573_PlaylistManager.isExpanding(this) == true)
				updateRefreshMenu();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display aDisplay = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
		if (aDisplay != null)
			displayRotation = aDisplay.getRotation();

		// -1 is the same int as 0xFFFFFFFF, so applyThemeColors takes its branch that reads the
		// colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog aDialog;

		switch(id) {
			case 2:
				// Dialog 2 is the track info sheet. Its inflated view is kept in trackInfoView so
				// that onPrepareDialog can fill it each time it is shown.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				aDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	showingTrackInfo = false;
			                }
			            })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                @Override
			                public void onCancel(DialogInterface dialog) {
			                	showingTrackInfo = false;
			                	}
			            })
					.create();
				break;
			case 3:
				// Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
				aDialog = new ProgressDialog(this);
				((ProgressDialog)aDialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)aDialog).setIndeterminate(true);
				aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a new one and runs onPrepareDialog again.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				aDialog = super.onCreateDialog(id);
		}

		return aDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater aInflater = getMenuInflater();
		aInflater.inflate(R.menu.audio_list_options_menu, aMenu);

		// When sharing is enabled, the share item is shown in the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled == true) {
			MenuItem aShareItem = aMenu.findItem(R.id.share);
			if (aShareItem != null) {
				aShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (aShareItem != null) {
					aShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					aShareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			aMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefresh == true) {
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			if (refreshInProgress == true)
				updateRefreshMenu();
		}
		else {
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(aInflater, aMenu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled so its callback does not touch a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		boolean aWasHandled = true;

		switch (aMenuItem.getItemId()) {
			// Going to the current track only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is stored before the refresh so that refreshList can put it
				// back when the expanded list arrives.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// The three repeat items set the mode without a toast, and report not handled when
				// there is no playlist.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					aWasHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					aWasHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					aWasHandled = false;
				break;
			case R.id.share:
				String aSubject = "";
				// The share text prefers the service's now-playing title, plus the URI of a remote
				// item, when the service is prepared. Otherwise it falls back to the list's
				// current item, and then to the default label.
				if ((audioService != null) && (audioService.isPrepared())) {
					String aTitle = audioService.getNowPlayingText();
					if ((aTitle != null) && (aTitle.length() > 0) && (aTitle.equals(getString(R.string.no_track)) == false))
						aSubject = getString(R.string.listening_to, aTitle);
					AudioItem aItem = audioService.getCurrentItem();
					if ((aItem != null) && (aItem.isRemote())) {
						if (aSubject.length() > 0)
							aSubject += " ";
						aSubject += aItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					aSubject = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (aSubject.length() == 0) {
					aSubject = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
				}
				Intent aIntent = new Intent(android.content.Intent.ACTION_SEND);
				aIntent.setType("text/plain");
				aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aSubject);
				startActivity(aIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// aWasHandled stays false for both shuffle items, so they also pass on to the base
				// class.
				aWasHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				aWasHandled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				aWasHandled = false;
				break;
		}

		if (aWasHandled)
			return aWasHandled;

		return super.onOptionsItemSelected(aMenuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position is stored on every pause so that refreshList can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Without showingTrackInfo or the inflated view, dialog 2 is left as it is.
				if (showingTrackInfo == false)
					return;
				if (trackInfoView == null)
					return;

				TextView aTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the no-title text instead.
				if (aTitleView != null)
					aTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View aArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View aArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView aArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section follows one rule: a non-empty value shows heading, divider and
				// text, while an empty or null value hides all three.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (aArtistHeadingView != null)
						aArtistHeadingView.setVisibility(View.VISIBLE);
					if (aArtistLineView != null)
						aArtistLineView.setVisibility(View.VISIBLE);
					if (aArtistView != null) {
						aArtistView.setText(trackInfoArtist);
						aArtistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (aArtistHeadingView != null)
						aArtistHeadingView.setVisibility(View.GONE);
					if (aArtistLineView != null)
						aArtistLineView.setVisibility(View.GONE);
					if (aArtistView != null)
						aArtistView.setVisibility(View.GONE);
				}

				View aAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View aAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView aAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (aAlbumHeadingView != null)
						aAlbumHeadingView.setVisibility(View.VISIBLE);
					if (aAlbumLineView != null)
						aAlbumLineView.setVisibility(View.VISIBLE);
					if (aAlbumView != null) {
						aAlbumView.setText(trackInfoAlbum);
						aAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (aAlbumHeadingView != null)
						aAlbumHeadingView.setVisibility(View.GONE);
					if (aAlbumLineView != null)
						aAlbumLineView.setVisibility(View.GONE);
					if (aAlbumView != null)
						aAlbumView.setVisibility(View.GONE);
				}

				View aYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View aYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView aYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (aYearHeadingView != null)
						aYearHeadingView.setVisibility(View.VISIBLE);
					if (aYearLineView != null)
						aYearLineView.setVisibility(View.VISIBLE);
					if (aYearView != null) {
						aYearView.setText(trackInfoYear);
						aYearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (aYearHeadingView != null)
						aYearHeadingView.setVisibility(View.GONE);
					if (aYearLineView != null)
						aYearLineView.setVisibility(View.GONE);
					if (aYearView != null)
						aYearView.setVisibility(View.GONE);
				}

				View aShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View aShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView aShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (aShoutcastHeadingView != null)
						aShoutcastHeadingView.setVisibility(View.VISIBLE);
					if (aShoutcastLineView != null)
						aShoutcastLineView.setVisibility(View.VISIBLE);
					if (aShoutcastView != null) {
						aShoutcastView.setText(trackInfoShoutcast);
						aShoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (aShoutcastHeadingView != null)
						aShoutcastHeadingView.setVisibility(View.GONE);
					if (aShoutcastLineView != null)
						aShoutcastLineView.setVisibility(View.GONE);
					if (aShoutcastView != null)
						aShoutcastView.setVisibility(View.GONE);
				}

				View aDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View aDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView aDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (aDescriptionHeadingView != null)
						aDescriptionHeadingView.setVisibility(View.VISIBLE);
					if (aDescriptionLineView != null)
						aDescriptionLineView.setVisibility(View.VISIBLE);
					if (aDescriptionView != null) {
						aDescriptionView.setText(trackInfoDescription);
						aDescriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description. Scrolling earlier would have no content height to
							// scroll through.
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
					if (aDescriptionHeadingView != null)
						aDescriptionHeadingView.setVisibility(View.GONE);
					if (aDescriptionLineView != null)
						aDescriptionLineView.setVisibility(View.GONE);
					if (aDescriptionView != null)
						aDescriptionView.setVisibility(View.GONE);
				}
				break;
			case 3:
				AudioItem aItem = gettingTrackInfo;
				if (aItem != null) {
					// For live streams the URL is fetched with a Downloader unless it equals
					// lastBadHtml. In that case the info is shown at once with an empty stream
					// status.
					if (aItem.type.isLiveStream()) {
						if (isDifferentHtml(aItem.uri)) {
							gettingTrackInfo = aItem;
							Downloader.ResultListener aListener = new Audio448573TrackInfoResultListener(this, aItem);
							Downloader aDownloader = new Downloader(aListener);
							metadataTask = aDownloader;
							aDownloader.execute(new String[] { aItem.uri });
						}
						else
							showTrackInfo(aItem, StreamStatus.empty());
						return;
					}

					gettingTrackInfo = aItem;
					TrackInfoCallback aCallback = new Audio448573TrackInfoCallback(this, aItem);
					// Asset tracks are opened through the asset manager, with the playlist folder
					// put in front when it is set. For example folder "sounds" and uri "a.mp3"
					// give "sounds/a.mp3".
					if (aItem.isAsset()) {
						AssetMetadataTask aAssetTask = new AssetMetadataTask(aCallback);
						metadataTask = aAssetTask;
						try {
							String aShortUrl = aItem.uri;
							String aFolderName = playlist.folder;
							if ((aFolderName != null) && ("".equals(aFolderName) == false)) {
								aFolderName += "/";
								aShortUrl = aFolderName + aShortUrl;
							}
							aAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(aShortUrl) });
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// runnable that shows empty track info is posted.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null)
								uiHandler.post(new Audio448573EmptyTrackInfoRunnable(this, aItem));
						}
					}
					else {
						// Tracks that are not assets are read by a file metadata task from their
						// URI.
						FileMetadataTask aFileTask = new FileMetadataTask(aCallback);
						metadataTask = aFileTask;
						aFileTask.execute(new String[] { aItem.uri });
					}
				}
				else {
					// With no item to describe, an error runnable is posted to the UI thread
					// instead.
					if (uiHandler != null)
						uiHandler.post(new Audio448573TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode. SEQUENTIAL maps to off
		// and any other mode to on.
		MenuItem aShuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (aShuffleModeMenu != null) {
			SubMenu aShuffleModeSubMenu = aShuffleModeMenu.getSubMenu();
			if (aShuffleModeSubMenu != null) {
				int aItemId;
				Playlist.ShuffleMode aShuffleMode = getShuffleMode();
				if (aShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					aItemId = R.id.shuffle_mode_off;
				else
					aItemId = R.id.shuffle_mode_on;
				MenuItem aShuffleModeItem = aShuffleModeSubMenu.findItem(aItemId);
				if (aShuffleModeItem != null)
					aShuffleModeItem.setChecked(true);
			}
		}

		MenuItem aRepeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (aRepeatModeMenu != null) {
			SubMenu aRepeatModeSubMenu = aRepeatModeMenu.getSubMenu();
			if (aRepeatModeSubMenu != null) {
				// Off is the default check, so any repeat mode other than ONE_TRACK or ALL_TRACKS
				// shows as off.
				int aItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode aRepeatMode = getRepeatMode();
				switch( aRepeatMode ) {
					case ONE_TRACK:
						aItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						aItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem aRepeatModeItem = aRepeatModeSubMenu.findItem(aItemId);
				if (aRepeatModeItem != null)
					aRepeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
		// Request codes 1 to 3 are the sound types that handleRingtonePermission passed to
		// requestPermissions, so each grant sets the pending row as that type.
		switch( aRequestCode ) {
			case 1:
				if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			    super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
			    break;
		}
		// The pending request is cleared after every result, granted or not, so a later grant
		// cannot act on a stale row.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. A list left in EXPANDED state is
		// expanded again, one left in SAVED state is loaded if it is at most a day old, and other
		// states are left alone.
		if (playlistExpandable == true) {
			AdLoader.reset();

			PlaylistStatus aPlaylistStatus = Audio448573_PlaylistManager.readStatus(this);
			if (aPlaylistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (aPlaylistStatus == PlaylistStatus.SAVED) {
				long aMaxAgeMillisecs = 24 * 60 * 60 * 1000; // One day in millisecs
				loadPlaylist(aMaxAgeMillisecs);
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
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		// The item under fetch is saved so onCreate can tell that a fetch was running.
		if (gettingTrackInfo != null)
			icicle.putParcelable("GettingTrackInfo", gettingTrackInfo);
		icicle.putString("LastBad7Html", lastBadHtml);

		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is taken from the live view only while the dialog is
		// showing. Otherwise the key is missing and the restore defaults to 0.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View aScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (aScrollView != null) {
				trackInfoScrollY = aScrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		icicle.putString("TrackInfoTitle", trackInfoTitle);

		icicle.putString("TrackInfoAlbum", trackInfoAlbum);

		icicle.putString("TrackInfoArtist", trackInfoArtist);

		icicle.putString("TrackInfoYear", trackInfoYear);

		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);

		icicle.putString("TrackInfoDescription", trackInfoDescription);

		// Save state of progress spinner and refresh menu item.
		icicle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		icicle.putBoolean("NeedRefreshAction", needRefresh);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound with a START intent. Setting serviceBindRequested first
		// stops a second bind before the connection callback arrives.
		if ((serviceBound == false) && (serviceBindRequested == false)) {
			serviceBindRequested = true;
			Intent aBindIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null, this, AudioService.class);
			aBindIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
			bindService(aBindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not yet connected. Its callback picks the
		// cache file and starts the sync.
		if (cacheServiceBound == false)
			bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			// Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside
			// this app's process.
			IntentFilter aFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
			aFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio448573.AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, aFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter aFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
			aFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, aFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter aFilter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			aFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.broadcast.ERROR");
			aFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio448573.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, aFilter);
		}

		// The player bar is redrawn at once from whatever state is known. The connection callback
		// redraws it again once the service is there.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable == true) {
			if (Audio448573_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		// Cancelling the sync task and clearing the field lets startCacheSync run it again on the
		// next start.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected, since bindService
		// was already called for it.
		if ((serviceBound == true) || (serviceBindRequested == true)) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound == true) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// Drop cached views.
		trackTitleView = null;
		// seekBar is set to null here, so AudioServiceReceiver and refreshPlayerUi look it up
		// again after the next start.
		seekBar = null;

		hideRefreshMenu();
		// The connection callback starts the blink again after the next start.
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int aBackgroundColor, int aTextColor) {
		// A white swatch background is ignored and the controls keep their colour. Any other
		// colour is stored and painted behind the music controls.
		if (aBackgroundColor != 0xFFFFFFFF) {
			toolbarColor = aBackgroundColor;

			LinearLayout aLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (aLayout != null)
				aLayout.setBackgroundColor(toolbarColor);
		}

		// A white text colour, which is -1, makes applyThemeColors fall back to the toolbar
		// theme's text colour.
		applyThemeColors(aTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts. For example title "Song",
	 * no album, artist "A" and year "Y" give "Song (A, Y)". Remote items add a space and their
	 * URI, items without a title use only the URI, and the result is put into the listening_to
	 * text.
	 */
	private String buildNowPlayingText(AudioItem aItem) {
		String aSubject = "";
		if (aItem != null) {
			if ((aItem.title != null) && (aItem.title.length() > 0)) {
				String aTitle = aItem.title;
				String aAlbum = aItem.album;
				String aArtist = aItem.artist;
				String aYear = aItem.year;

				boolean aHaveAlbum = ((aAlbum != null) && (aAlbum.length() > 0));
				boolean aHaveArtist = ((aArtist != null) && (aArtist.length() > 0));
				boolean aHaveYear = ((aYear != null) && (aYear.length() > 0));
				if ((aHaveAlbum == true) || (aHaveArtist == true) || (aHaveYear == true)) {
					aSubject = aTitle + " (";
					if (aHaveAlbum == true) {
						aSubject += aAlbum;
						if (aHaveArtist == true)
							aSubject += ", " + aArtist;
						if (aHaveYear == true)
							aSubject += ", " + aYear;
					}
					else if (aHaveArtist == true) {
						aSubject += aArtist;
						if (aHaveYear == true)
							aSubject += ", " + aYear;
					}
					else if (aHaveYear == true) {
						aSubject += aYear;
					}
					aSubject += ")";
				}
				else
					aSubject = aTitle;

				if (aItem.isRemote()) {
					if (aSubject.length() > 0)
						aSubject += " ";
					aSubject += aItem.uri;
				}
			}
			else if ((aItem.uri != null) && (aItem.uri.length() > 0)) {
				aSubject = aItem.uri;
			}
		}

		return getString(R.string.listening_to, aSubject);
	}

	private void handleRingtonePermission(int aPermissionType, int position) {
		// The request is stored before any dialog, because the permission result and the rationale
		// dialog both read it from the fields.
		permissionRequestCode = aPermissionType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, a confirm dialog explains the request first.
			// Its OK button asks for the storage permission with the stored type as request code;
			// cancel or dismissal clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aWhich) {
								switch( aWhich ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio448573.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface aDialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// Without a rationale the storage permission is requested at once, with the sound
				// type as request code for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, aPermissionType);
			}
		}
		else {
			// With storage access already granted the sound is set now and the pending request is
			// cleared.
			switch( aPermissionType ) {
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int resId;
		switch( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void applyThemeColors(int textColor) {
		int themeResId;
		// 0xFFFFFFFF, which is -1, means no text colour was given, so the icon colour comes from
		// the toolbar theme. The icon keeps its old colour when the theme attribute is missing.
		if (0xFFFFFFFF == textColor) {
			themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (0 != themeResId)
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		}
		else
			iconColor = textColor;

		// The tint starts as the icon colour and becomes a dimmed version of it when the toolbar
		// theme is found. Shuffle and repeat use the tint, and the other controls use the full
		// icon colour.
		tintColor = iconColor;
		themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (0 != themeResId)
			tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);

		ImageView aPlayView = (ImageView)findViewById(R.id.play);
		if (aPlayView != null)
			aPlayView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView aPauseView = (ImageView)findViewById(R.id.pause);
		if (aPauseView != null)
			aPauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView aTrackTitleView = (TextView)findViewById(R.id.track_title);
		if (aTrackTitleView != null)
			aTrackTitleView.setTextColor(iconColor);

		TextView aTimeView = (TextView)findViewById(R.id.time_current);
		if (aTimeView != null)
			aTimeView.setTextColor(iconColor);

		ImageView aPrevView = (ImageView)findViewById(R.id.prev);
		if (aPrevView != null)
			aPrevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView aNextView = (ImageView)findViewById(R.id.next);
		if (aNextView != null)
			aNextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView aShuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (aShuffleView != null)
			aShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView aRepeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (aRepeatView != null)
			aRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView aTotalView = (TextView)findViewById(R.id.time_total);
		if (aTotalView != null)
			aTotalView.setTextColor(iconColor);
	}

	/**
	 * Runs on a background thread and brings the cache entries of the shown playlist into line
	 * with files on disk and with the service's playback state. It reads playlist, audioService
	 * and audioCacheService straight from the activity fields and returns a Boolean telling
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] aParams) {
			boolean aListUpdated = false;

			if ((playlist != null) && (audioCacheService != null)) {
				boolean aStorageAvailable = CacheSettings.isStorageAvailable();
				boolean aDownloadAllowed = CacheSettings.isAutoDownloadEnabled();

				// With a bound player service, entries are checked against the disk and the
				// service's current item also gets its live state. Without it, only the disk
				// checks run.
				if (audioService != null) {
					boolean aPlaylistIsCurrent = playlist.hasSameId(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current,
					// so no row of this list counts as current.
					AudioItem aCurrentItem = aPlaylistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int aCount = playlist.size();
					for (int i = 0; (i < aCount) && (isCancelled() == false); i++) {
						AudioItem aItem = playlist.getItem(i);
						if (aItem == null)
							continue;

						String aItemUrl = aItem.uri;
						boolean aItemIsCurrent = aItem.isSameAs(aCurrentItem);

						if (audioCacheService.containsItem(aItemUrl) == true) {
							CacheItem aCachedItem = audioCacheService.getItem(aItemUrl);
							// A pinned cache entry stays marked cached only while storage is
							// available and its file still exists on disk.
							if (aCachedItem.pinned == true) {
								if ((aStorageAvailable && isCachedFilePresent(aCachedItem.fileName)) == false) {
									audioCacheService.setItemCached(aItemUrl, false);
									aListUpdated = true;
								}
							}
							else if (aCachedItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								// A downloaded entry whose file is still there is marked cached. A
								// missing file or unavailable storage puts the entry back to NONE.
								if (aStorageAvailable && isCachedFilePresent(aCachedItem.fileName))
									audioCacheService.setItemCached(aItemUrl, true);
								else
									audioCacheService.setItemStatus(aItemUrl, CacheItem.CacheItemState.NONE);
								aListUpdated = true;
							}

							CacheItem.CacheItemState aCacheState = aCachedItem.state;
							// Queued entries start downloading only when auto-download is enabled.
							if ((aDownloadAllowed) && (aCacheState == CacheItem.CacheItemState.QUEUED)) {
								// Only download if it's not a live stream.
								if ((aItem.isCacheable() && (aItem.type.isLiveStream() == false)))
									audioCacheService.startDownload(aItem.uri);
							}
							else if ((aCacheState == CacheItem.CacheItemState.PLAYING || aCacheState == CacheItem.CacheItemState.STREAMING)) {
								// A PLAYING or STREAMING mark left on a row that is not the
								// service's current item is turned into STOPPED.
								if ((aPlaylistIsCurrent == false) || (aItemIsCurrent == false)) {
									audioCacheService.setItemStatus(aItemUrl, CacheItem.CacheItemState.STOPPED);
									aListUpdated = true;
								}
							}
						}

						// Only the service's current item of this playlist goes on to get a live
						// state.
						if ((aPlaylistIsCurrent == false) || (aItemIsCurrent == false))
							continue;

						CacheItem.CacheItemState aState;
						// Playing gives STREAMING or PLAYING depending on the service. Paused
						// gives PAUSED. In any other state the entry is left unchanged.
						if (audioService.isPlaying() == true) {
							if (audioService.isStreaming() == true)
								aState = CacheItem.CacheItemState.STREAMING;
							else
								aState = CacheItem.CacheItemState.PLAYING;
						}
						else {
							if (audioService.isPaused() == false)
								continue;
							aState = CacheItem.CacheItemState.PAUSED;
						}
						audioCacheService.setItemStatus(aItemUrl, aState);
						aListUpdated = true;
					}
				}
				else {
					int aCount = playlist.size();
					for (int i = 0; (i < aCount) && (isCancelled() == false); i++) {
						AudioItem aItem = playlist.getItem(i);
						if (aItem == null)
							continue;

						String aItemUrl = aItem.uri;
						if (audioCacheService.containsItem(aItemUrl) == true) {
							CacheItem aCachedItem = audioCacheService.getItem(aItemUrl);
							// Without a service, a pinned entry with its file present is skipped,
							// and one without it is marked not cached. An unpinned entry is
							// checked only when DOWNLOADED.
							if (aCachedItem.pinned == true) {
								if (aStorageAvailable && isCachedFilePresent(aCachedItem.fileName))
									continue;
								audioCacheService.setItemCached(aItemUrl, false);
							}
							else {
								if (aCachedItem.state != CacheItem.CacheItemState.DOWNLOADED)
									continue;
								if (aStorageAvailable && isCachedFilePresent(aCachedItem.fileName))
									audioCacheService.setItemCached(aItemUrl, true);
								else
									audioCacheService.setItemStatus(aItemUrl, CacheItem.CacheItemState.NONE);
							}
							aListUpdated = true;
						}
					}  // for
				}  // else
			}

			return aListUpdated;
		}

		@Override
		protected final void onPostExecute(Object aResult) {
			Boolean aPlaylistUpdated = (Boolean)aResult;

			// The list is redrawn only when something changed and the task was not cancelled, so a
			// task cancelled in onStop does not touch the view.
			if ((isCancelled() == false) && (aPlaylistUpdated) && (recyclerView != null)) {
				RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
				if (aAdapter != null)
					aAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * @return this activity's name in analytics reporting.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448573_activity_title);
	}

	/**
	 * @return this activity's type in analytics reporting.
	 */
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
		// Reachability of the parent screen is decided by the shared static resolver for the
		// "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist is shown and the service's playlist has
		// the same id. Every guard on "is this screen's playlist playing" goes through this.
		boolean aResult = false;

		if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())))
			aResult = true;

		return aResult;
	}

	private boolean isCachedFilePresent(String aFileName) {
		// True only when the cache service is bound, the file name is non-empty and a file exists
		// at the path the cache service gives for it.
		return (audioCacheService != null) && (aFileName != null) && (aFileName.length() > 0) && (new File(audioCacheService.getCachedFilePath(aFileName)).exists());
	}

	/**
	 * Moves the service's position into a freshly loaded copy of the same playlist, then gives the
	 * copy to the service. A service playlist with another id is left in place untouched.
	 */
	private void syncServicePlaylist(Playlist aPlaylist) {
		if ((audioService != null) && (aPlaylist != null)) {
			Playlist aServicePlaylist = audioService.getPlaylist();
			if (aServicePlaylist != null) {
				Playlist.checkConsistency();
				if (aServicePlaylist.isSameInstance(playlist) == false) {
					if (aServicePlaylist.hasSameId(aPlaylist) == false)
						return;

					// Find the service's current track in the new playlist.
					int aIndex = aServicePlaylist.getCurrentIndex();
					// The service list's index is kept when it still points at the service's
					// current item. Otherwise the new list is searched by item and then by URI.
					// For example, with a stale index -1 and the current item at row 5 of the new
					// list, row 5 becomes current.
					if ((aIndex == -1) || (AudioItem.areSame(aServicePlaylist.getItem(aIndex), audioService.getCurrentItem()) == false)) {
						AudioItem aCurrentItem = audioService.getCurrentItem();
						if (aCurrentItem != null) {
							aIndex = aPlaylist.indexOf(aCurrentItem);
							if (aIndex == -1)
								aIndex = aPlaylist.indexOfUri(aCurrentItem.uri);
						}
						else
							aIndex = -1;
					}
					if (aPlaylist.isValidIndex(aIndex))
						aPlaylist.setCurrentIndex(aIndex);
				}
				// The copy also takes over the service's playback state, which saveListPosition
				// later stores.
				aPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(aPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aMessage) {
		// The new repeat mode goes to the service, the shown list, the button and preferences.
		// commit writes it synchronously before the toast.
		if (audioService != null)
			audioService.setRepeatMode(aRepeatMode);

		if (playlist != null)
			playlist.repeatMode = aRepeatMode;

		updateRepeatButton(aRepeatMode);

		SharedPreferences aPrefs = getPrefs();
		if (aPrefs != null) {
			SharedPreferences.Editor aEditor = aPrefs.edit();
			if (aEditor != null) {
				aEditor.putString("REPEAT_MODE", aRepeatMode.name());
				aEditor.commit();
			}
		}

		if ((aMessage != null) && (aMessage.length() > 0))
			showToast(aMessage);
	}

	private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String aMessage) {
		if (playlist != null) {
			playlist.shuffleMode = aShuffleMode;

			// Switching to SHUFFLE shuffles the shown list at once.
			if (aShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist aServicePlaylist = null;
		if (audioService != null)
			aServicePlaylist = audioService.getPlaylist();
		if (aServicePlaylist != null) {
			aServicePlaylist.shuffleMode = aShuffleMode;
			// The service list is shuffled separately only when it is a different instance. A
			// shared instance has already been shuffled above, and shuffling it twice would give a
			// second order.
			if ((aShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (! aServicePlaylist.isSameInstance(playlist))))
				aServicePlaylist.shuffle();
		}

		updateShuffleButton(aShuffleMode);

		SharedPreferences aPrefs = getPrefs();
		if (aPrefs != null) {
			SharedPreferences.Editor aEditor = aPrefs.edit();
			if (aEditor != null) {
				aEditor.putString("PLAYLIST_MODE", aShuffleMode.name());
				aEditor.commit();
			}
		}

		if ((aMessage != null) && (aMessage.length() > 0))
			showToast(aMessage);
	}

	private boolean canWriteSettings() {
		// Before Android M writing system settings needs no runtime grant, so the check returns
		// true there.
		boolean aHavePermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			aHavePermission = Settings.System.canWrite(this);

		return aHavePermission;
	}

	private boolean hasPhoneService() {
		boolean aHaveService;

		// Only a telephony manager that reports PHONE_TYPE_NONE counts as no phone. A missing
		// telephony manager counts as having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			aHaveService = false;
		else
			aHaveService = true;

		return aHaveService;
	}

	// Runs the cache sync once per start, as soon as both the cache service and the list are there.
	private void startCacheSync() {
		// Called both when the cache service connects and when the list is shown. Whichever of the
		// two comes last finds both present and starts the task.
		if ((audioCacheService != null) && (playlist != null) && (cacheSyncTask == null)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The adapter is created the first time. Later calls only give it the new playlist,
			// which keeps the adapter and its listeners.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448573));
		}
		else {
			PlaylistAdapter aAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (aAdapter != null)
				aAdapter.setPlaylist(playlist);
		}

		// Recall saved position, if any.
		SharedPreferences aPrefs = getPreferences(MODE_PRIVATE);
		if (aPrefs != null) {
			// The index comes from the activity's private preferences, where saveListPosition
			// wrote it. 0 is used when nothing was saved.
			int aListIndex = aPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(aListIndex);
		}
		startCacheSync();

		// Auto-play the requested track unless the service is busy with this playlist.
		if ( (playlist != null) && (audioService != null) ) {
			if (autoPlayTrack >= 0) {
				boolean aSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// The requested track starts only when the service is stopped, or paused on
				// another playlist. The request is cleared either way so it runs at most once.
				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && ! aSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay == true) {
				boolean aSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && ! aSamePlaylist))
					playTrack(0);
				shouldAutoPlay = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences aPrefs = getPrefs();

		Playlist.RepeatMode aRepeatMode = null;
		// The stored name must match a RepeatMode constant, or valueOf throws. The fallbacks below
		// apply only when there are no preferences, and end in OFF.
		if (aPrefs != null)
			aRepeatMode = Playlist.RepeatMode.valueOf(aPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (aRepeatMode == null) {
			if (playlist != null)
				aRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				aRepeatMode = audioService.getRepeatMode();
			else
				aRepeatMode = Playlist.RepeatMode.OFF;
		}

		return aRepeatMode;
	}


	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences aPrefs = getPrefs();

		Playlist.ShuffleMode aShuffleMode = null;
		// Same rule for shuffle: an unknown stored name throws, and with no preferences the list,
		// then the service, then SEQUENTIAL decide.
		if (aPrefs != null)
			aShuffleMode = Playlist.ShuffleMode.valueOf(aPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (aShuffleMode == null) {
			if (playlist != null)
				aShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				aShuffleMode = audioService.getShuffleMode();
			else
				aShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return aShuffleMode;
	}

	private void showToast(String aMessage) {
		// Null or empty messages show nothing.
		if ((aMessage == null) || (aMessage.length() <= 0))
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(aMessage);
			toast.show();
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode aShuffleMode) {
		ImageButton aShuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (aShuffleView != null) {
			// SHUFFLE keeps the current icon and shows it in the full icon colour. SEQUENTIAL and
			// any other mode show the plain shuffle icon in the dimmed tint.
			switch( aShuffleMode ) {
				case SEQUENTIAL:
					aShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					aShuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					aShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode aRepeatMode) {
		ImageView aRepeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (aRepeatView != null) {
			// OFF uses the plain repeat icon in the dimmed tint. ONE_TRACK switches to the
			// repeat-one icon in full colour. ALL_TRACKS shows the plain icon in full colour.
			switch( aRepeatMode ) {
				case OFF:
					aRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					aRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					aRepeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					aRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aRepeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					aRepeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					aRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean aPlayPressed) {
		// The pause button shows only when the caller reports playing and the service is playing
		// this screen's playlist. In every other case the play button shows.
		boolean aIsPlayingPlaylist = ((aPlayPressed == true) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (aIsPlayingPlaylist == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (aIsPlayingPlaylist == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void expandPlaylist() {
		// Builds a playlist carrying the current modes and the class-name id, puts it in the
		// manager's static slot, then starts the EXPAND action. The track resource ids, the file
		// name and the save-after-expanding flag travel as extras.
		Intent aIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448573_PlaylistManager.class);

		Playlist.PlaylistExpander aExpander = new Playlist.PlaylistExpander(this);
		aExpander.name = "Audio448573/playlist_874716_671315_448573";
		aExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		aExpander.shuffleMode = getShuffleMode();
		aExpander.repeatMode = getRepeatMode();
		aExpander.id = getClass().getName();
		Audio448573_PlaylistManager.setCurrentPlaylist(aExpander.build());

		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448573_track_files);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448573_track_titles);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448573_track_descriptions);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448573_track_types);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448573_playlist.json");
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(aIntent);

		// The spinner is requested right after starting, and the PLAYLIST_EXPANDED or ERROR
		// broadcast hides it again.
		updateRefreshMenu();
	}

	private void hideRefreshMenu() {
		// Removing the action view puts the normal refresh icon back. refreshInProgress is cleared
		// even when there is no menu item yet.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshInProgress = false;
	}

	private void loadPlaylist(long aMaxAgeMillisecs) {
		// The manager decides from the maximum age whether the saved file is still fresh, and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent aIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.LOAD", null, this, Audio448573_PlaylistManager.class);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448573_playlist.json");
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillisecs);
		startService(aIntent);
	}

	private void playTrack(int aTrackIndex) {
		// The list's index moves first, so the service gets a list that already points at the
		// chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(aTrackIndex);

		PlaylistAdapter aAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (aAdapter != null) {
			// The adapter lookup serves as a range check. An index without an item plays nothing.
			AudioItem aItem = aAdapter.getItem(aTrackIndex);
			if (aItem != null) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent aServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					aServiceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", aTrackIndex);
					startService(aServiceIntent);
					// trackTitleView is reset so that the next title update looks the view up
					// again.
					trackTitleView = null;
					// An unbound service is bound with the play intent. The connection callback
					// then redraws the bar; otherwise it is redrawn at once.
					if (serviceBound == false) {
						serviceBindRequested = true;
						bindService(aServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
					}
					else {
						refreshPlayerUi();
					}
				}
			}
		}
	}

	/**
	 * Called from metadata callbacks, possibly off the UI thread, so the dialog work is posted to
	 * uiHandler. The fetch fields are cleared first, so a new request can start.
	 */
	void showTrackInfo(final AudioItem aItem, final StreamStatus aStatus) {
		metadataTask = null;
		gettingTrackInfo = null;

		if (uiHandler == null)
			return;

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				// Empty status is the shared StreamStatus.empty() instance and is compared by
				// reference. A real status adds the song title after two line breaks, plus an
				// online or offline line, listener counts and bitrate.
				if ((aStatus != null) && (aStatus != StreamStatus.empty())) {
					String aNewline = System.getProperty("line.separator");
					String aTitle = aStatus.getSongTitle();
					trackInfoTitle = aItem.title;
					if (aTitle.length() > 0)
						trackInfoTitle += (aNewline + aNewline + aTitle);

					boolean aOnline = (aStatus.streamStatus != 0);
					trackInfoShoutcast = getString(aOnline?R.string.metadata_status_online:R.string.metadata_status_offline) + aNewline +
							getString(R.string.metadata_current_listeners, aStatus.currentListeners, aStatus.uniqueListeners) + aNewline +
							getString(R.string.metadata_peak_listeners, aStatus.peakListeners) + aNewline +
							getString(R.string.metadata_max_listeners, aStatus.maxListeners) + aNewline +
							getString(R.string.metadata_bitrate, aStatus.bitrate);
				}
				else {
					trackInfoTitle = aItem.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blank for this path. The description comes
				// from the playlist item.
				trackInfoArtist = "";

				trackInfoAlbum = "";

				trackInfoYear = "";

				trackInfoDescription = aItem.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isDifferentHtml(aItem.uri);
			}
		});

	}

	void clearTrackInfoCallback() {
		metadataTask = null;
		gettingTrackInfo = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	void acquireTrackInfoDialogLock() {
	}

	private boolean isDifferentHtml(String aUrl) {
		boolean aIsNew = false;

		// A null URL counts as not different. Any other URL differs unless it equals lastBadHtml.
		if ((aUrl != null) && (aUrl.equals(lastBadHtml) == false))
			aIsNew = true;

		return aIsNew;
	}

	private void setTrackTitle(String aTitle) {
		// statusText is updated even when the view cannot be found, so saved state and the
		// placeholder checks keep the intended title.
		statusText = aTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(aTitle);
	}

	private void setCurrentTimeText(String aTimeStr) {
		// The view is looked up once and then cached. stopBlink and the blink timer use the same
		// field.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(aTimeStr);
	}

	private void setTotalTimeText(String aTimeStr) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(aTimeStr);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Keep track of track position.
			int aScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
			// visible. That is stored as 0.
			if (aScrollPos == RecyclerView.NO_POSITION)
				aScrollPos = 0;
			SharedPreferences aPrefs = getPreferences(MODE_PRIVATE);
			if (aPrefs != null) {
				SharedPreferences.Editor aEditor = aPrefs.edit();
				if (aEditor != null) {
					aEditor.putInt("listIndex", aScrollPos);
					if (playlist != null) {
						// Besides the scroll row, the list's playback state name and current index
						// are stored; playbackState must be non-null here.
						aEditor.putString("playerState", playlist.playbackState.name());
						aEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					aEditor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent aIntent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448573.PlaylistManager.action.SAVE", null, this, Audio448573_PlaylistManager.class);
		aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448573_playlist.json");
		// The manager reads the list from its static slot, so it must be set before the SAVE
		// intent is sent.
		Audio448573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(aIntent);
	}

	private void updateRefreshMenu() {
		// When the menu item already exists, it shows the progress layout now. Otherwise
		// refreshInProgress becomes true and onCreateOptionsMenu applies the spinner once the item
		// is created.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		refreshInProgress = (refreshMenuItem == null);
	}

	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is live only while the service plays this screen's playlist. In that
			// case its maximum is the service duration and a drag seeks the service.
			if ( (audioService != null) && (isPlayingCurrentPlaylist()) ) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no title view is cached
					// yet, no title is known or the no-track placeholder is shown. An error text
					// stays on screen.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)) == true)) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int aProgress = audioService.getCurrentPosition();
					// -1 from the service means no position or no duration, and is shown as 0:00.
					if (aProgress == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					else {
						seekBar.setProgress(aProgress);
						setCurrentTimeText(TimeFormatter.format(aProgress));
					}
					int aTotal = audioService.getDuration();
					if (aTotal == -1) {
						setTotalTimeText("0:00");
					}
					else
						setTotalTimeText(TimeFormatter.format(aTotal));
					// While playing, the updater is scheduled in 1000 ms and then keeps posting
					// itself.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing.
						// The time text follows the thumb in either case.
						if ((fromUser) && (audioService != null)) {
							if (isPlayingCurrentPlaylist() == true)
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With no service or another playlist playing, the bar is reset, greyed out,
				// titled with the placeholder and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter aAdapter = recyclerView.getAdapter();
				if (aAdapter != null)
					aAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the seek bar and time text once a second while the service plays. The chain stops when
	 * playback stops or when the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int aProgress = audioService.getCurrentPosition();
			if (aProgress == -1) {
				seekBar.setProgress(aProgress);
				setCurrentTimeText("0:00");
			}
			else {
				seekBar.setProgress(aProgress);
				setCurrentTimeText(TimeFormatter.format(aProgress));
			}

			if (audioService.isPlaying() == true)
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aOnClickListener, DialogInterface.OnCancelListener anOnCancelListener) {
		// The same click listener gets both buttons and tells them apart by the button constant.
		// Back or outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(aMessage)
			.setPositiveButton(android.R.string.ok, aOnClickListener)
			.setNegativeButton(android.R.string.cancel, aOnClickListener)
			.setOnCancelListener(anOnCancelListener)
			.create().show();
	}

	private void stopBlink() {
		// The timer is stopped only once the current time view is known. The view is then left
		// visible so the blink never stops in its hidden phase.
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setAsRingtoneOrSound(int position, int aRingtoneType) {
		// External storage must be mounted, the row must be valid and not a live stream, and a
		// ringtone also needs a phone. Each failure shows a toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			String aErrorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(aRingtoneType));
			Toast.makeText(this, aErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem aItem = null;
			if (playlist.isValidIndex(position))
				aItem = playlist.getItem(position);
			if (aItem != null) {
				if (aItem.type.isLiveStream()) {
					String aErrorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(aRingtoneType));
					Toast.makeText(this, aErrorMessage, Toast.LENGTH_LONG).show();
					return;
				}
				else if (hasPhoneService() == false) {
					if (aRingtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// SetRingtoneService gets the item, the playlist folder and the sound type. Its
				// outcome comes back as a local broadcast to SetRingtoneReceiver.
				Intent aIntent = new Intent(Audio448573.this, SetRingtoneService.class);
				aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", aItem);
				aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				aIntent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
				startService(aIntent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onItemClick(int aPosition) {
		// Negative positions are ignored; any other tapped row starts playing.
		if (aPosition >= 0) {
			playTrack(aPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept over a configuration change. onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu aMenu, int aPosition) {
		// Each item's group id names the action for onContextItemSelected and its item id carries
		// the row. The ringtone entry appears only on devices with a phone.
		if ((playlist != null) && (playlist.isValidIndex(aPosition))) {
			AudioItem aItem = playlist.getItem(aPosition);
			if (aItem != null) {
				aMenu.setHeaderTitle(aItem.title);
				aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((ringtoneMenuEnabled == true) && (hasPhoneService() == true))
				aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled == true)
				aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled == true)
				aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled == true)
				aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
		}
	}

	private void requestWriteSettingsPermission(int aPermissionType, int invokedFromPosition) {
		permissionRequestCode = aPermissionType;
		pendingTrackIndex = invokedFromPosition;
		// The confirm dialog opens the system write-settings screen for this package with request
		// code 50, which onActivityResult waits for. Declining or dismissing drops the pending
		// request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						switch( aWhich ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent aIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								aIntent.setData(Uri.parse("package:com.mp3.master.kicau.burung.lengkap"));
								startActivityForResult(aIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared by the shuffle and repeat modes. They are separate from the
		// activity's own preferences, which hold the list position.
		return getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", MODE_PRIVATE);
	}}
