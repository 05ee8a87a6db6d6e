/*
 * Plays a playlist of audio tracks in a list with a music-control bar, as the screen in front of
 * AudioService, AudioCacheService and the Audio448541_PlaylistManager service. onStart binds both
 * services and registers three local broadcast receivers. onStop saves the playlist, cancels the
 * cache pass, unbinds the services and unregisters the receivers. The playlist is either built
 * straight from resource arrays or loaded or expanded by the playlist manager, whose broadcasts
 * replace the playlist field and pass it on to the audio service. Menu choices become service
 * intents, share intents, track-info dialogs, or a permission chain that ends in
 * SetRingtoneService.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as the adapter's row-click and context-menu listener and as the click listener for the
 * play, pause, previous, next, shuffle and repeat buttons, so onItemClick, onCreateItemContextMenu
 * and onClick are called by views rather than by this class.
 */
public class Audio448541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback {

	// Static state
	private static boolean enabledFlag = true;
	/**
	 * One instance shared by every Audio448541 activity; isParentReachable asks it about the
	 * "material" key.
	 */
	private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();

	// Instance state
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaylistCacheTask cacheTask;
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService, so a second onStart does not bind again while
	 * the first bind is still pending. onStop unbinds when either flag is set, which also covers a
	 * bind whose connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Replaced by the service's copy on connect and by the playlist manager's result on load or
	 * expand. The adapter, the cache task and every service call read this field, so each
	 * replacement is followed by an adapter update.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
	 * rotation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
	 * and drops refreshMenuItem.
	 */
	private boolean needRefresh;
	/**
	 * Index passed to ListeningLabels for the generic share text; -1 means unset, and onCreate
	 * replaces it with the default label.
	 */
	int listenerCategory = -1;
	private MenuItem refreshMenuItem;
	private boolean retaining;
	/**
	 * Holds a request to show the refresh spinner that came before onCreateOptionsMenu had found
	 * the refresh item; the menu code replays the request through showRefreshAction, which clears
	 * the flag.
	 */
	private boolean progressWhenReady;
	private boolean shareMenuVisible = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * autoPlayTrack is the track to start once the service and the playlist are both ready, taken
	 * from the AutoPlayTrack intent extra; -1 means none. autoPlayPending asks for track 0 instead
	 * and is read only when autoPlayTrack is -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * Color.WHITE is 0xffffffff, so the mask leaves 0xdfffffff: white with alpha 0xdf, which is
	 * 223 of 255. Both colors keep this value until applyToolbarTheme replaces them.
	 */
	private int normalColor = Color.WHITE & 0xdfffffff;
	private int accentColor = Color.WHITE & 0xdfffffff;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blink: the next tick shows the time view when this is true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle, stored even when the title view was missing. It is saved
	 * across rotation and compared with the no_track string to decide whether a stopped state
	 * should blank the title.
	 */
	private String statusText;
	/**
	 * Created when the activity is constructed, so it posts to that thread; the track-info
	 * callbacks use it to reach dialogs and toasts from background tasks.
	 */
	private final Handler handler = new Handler();
	private CacheRequestTask cacheRequestTask;

	// Toggles the current time view on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkVisible and the time view between visible and invisible.
			// stopBlinking forces it visible again.
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the time view and the second
				// shows it again, and the paused time flashes at the BlinkTimer's rate.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs one pass over the owner's playlist on a worker thread and compares each item's cache
	 * entry with the files on disk and with the audio service's state. It returns a Boolean
	 * telling whether any entry changed. Raw AsyncTask types are used, so the result travels as
	 * Object and is cast back in onPostExecute.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Set by startCacheTask before execute, because doInBackground reaches the playlist, the
		 * services and fileExists through it.
		 */
		Audio448541 owner;

		/**
		 * Returns false at once when the owner has no playlist or no bound cache service. With the
		 * audio service bound, the pass also marks the current item as PLAYING, STREAMING or
		 * PAUSED and starts queued downloads. Without the service, only pinned and downloaded
		 * entries are checked.
		 */
		@Override
		protected final Object doInBackground(Object [] parms) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
				// When storage is unavailable, fileExists below is false for every item. Every pinned
				// entry is then unpinned, and every downloaded entry is reset to NONE.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingOurPlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
					// When the service plays another list, current is AudioItem.empty().
					// playingOurPlaylist is then false, so every branch that needs currentIsMine
					// is skipped whatever isSameAs returns.
					AudioItem current = playingOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// Loop through the playlist and set the state and other parameters
					int n = owner.playlist.size();
					changed = false;
					// isCancelled is tested before each item, so the cancel(true) in onStop ends
					// the pass between items and leaves the remaining entries untouched.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							// Cache entries are keyed by the item's uri, so items that share a uri
							// share one entry.
							String id = audioItem.uri;
							boolean currentIsMine = audioItem.isSameAs(current);
							// Set pinned and state values appropriately
							if (owner.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(id);
								// A pinned entry whose local file is gone (or storage is unavailable) is
								// unpinned. Otherwise the list would offer it as available
								// offline.
								if (cacheItem.pinned) {
									boolean fileExists = (storageAvailable && owner.fileExists(cacheItem.fileName));
									if (!fileExists) {
										// Should be cached, but isn't
										owner.audioCacheService.setItemCached(id, false);
										changed = true;
									}
								} else
								if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean fileExists = (storageAvailable && owner.fileExists(cacheItem.fileName));
									if (fileExists) {
										owner.audioCacheService.setItemCached(id, true);
									} else {
										// Not available offline
										owner.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								// The state tested below comes from the cacheItem read at the
								// start of this item.
								CacheItem.CacheItemState cachedState = cacheItem.state;
								// With automatic download on, a QUEUED entry goes to startDownload
								// only when the item is cacheable and not a live stream; live
								// streams stay queued.
								if (autoCache && (cachedState == CacheItem.CacheItemState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.startDownload(audioItem.uri);
									}
								} else if ((cachedState == CacheItem.CacheItemState.PLAYING) || (cachedState == CacheItem.CacheItemState.STREAMING)) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current item of this playlist is reset to STOPPED.
									// Example: after the service moves from track 2 to track 3,
									// track 2's entry still says PLAYING and is reset here.
									if (!playingOurPlaylist || !currentIsMine) {
										owner.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							// If this is the current item, set its state to PLAYING, STREAMING or PAUSED
							if (playingOurPlaylist && currentIsMine) {
								// This step runs for the current item even when it has no cache
								// entry, and it overrides any state set above for that item.
								CacheItem.CacheItemState playerState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playerState = CacheItem.CacheItemState.STREAMING;
									} else {
										playerState = CacheItem.CacheItemState.PLAYING;
									}
								} else {
									// An item that is neither playing nor paused keeps whatever
									// state was set above, and the loop moves on without setting
									// changed for it.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheItemState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(id, playerState);
								changed = true;
							}
						}
					}
				} else {
					// owner.audioService == null; service was not bound yet
					int n = owner.playlist.size();
					changed = false;
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							// Set pinned and state values appropriately
							if (owner.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(id);
								if (cacheItem.pinned) {
									boolean fileExists = (storageAvailable && owner.fileExists(cacheItem.fileName));
									if (fileExists) {
										// Pinned and present on disk: nothing to change, so this
										// item does not set the changed flag.
										continue;
									}
									// Should be cached, but isn't
									owner.audioCacheService.setItemCached(id, false);
								} else {
									// An unpinned entry in any state other than DOWNLOADED needs
									// no change and leaves the flag as it is.
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = (storageAvailable && owner.fileExists(cacheItem.fileName));
									if (fileExists) {
										owner.audioCacheService.setItemCached(id, true);
									} else {
										// Not available offline
										owner.audioCacheService.setItemStatus(id, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, so onPostExecute receives a non-null value.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass finished, changed something, and the recycler view
		 * exists; a cancelled pass leaves the list as it was.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			if (!isCancelled() && result && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}	// PlaylistCacheTask

	/**
	 * True while the track-info dialog (id 2) is meant to be open. OK or cancel clears it, it is
	 * saved across rotation, and when restored it makes onCreate reload the playlist with a zero
	 * maximum age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view. onSaveInstanceState saves it, it is
	 * reapplied after the dialog is prepared, and a new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched while the progress dialog (id 3) is up. It is saved
	 * as a parcelable, so a recreated activity can repeat the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Background lookup for pendingItem; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	ItemTask pendingTask;
	volatile String lastBadHtml;
	/**
	 * State of the permission chain: the menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * track index waiting for WRITE_SETTINGS or storage permission. Both go back to -1 when the
	 * chain finishes or is declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Connection for AudioService. On connect it updates the controls, restarts the pause blink,
	 * reconciles its playlist with the service's, and then carries out any pending autoplay, in
	 * that order.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so this connection must only be bound to the
			// in-process AudioService. audioService can still be null after this line, which is
			// why every later use is null-checked.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			// A non-empty service list with this playlist's id is adopted, so the activity and the
			// service share one instance and one cursor. An empty or missing service list is given
			// ours. A non-empty list with another id is left alone, and only a pending autoplay
			// below replaces it.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.hasSameId(servicePlaylist)) {
						// Use the service's copy of our playlist
						playlist = servicePlaylist;
						// Each hand-off here resets retryCount and turns the service's autoplay
						// off before any play request.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// The cast relies on refreshPlaylistView having installed a
						// PlaylistAdapter, and recyclerView is used here without a null check.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track takes precedence over autoPlayPending, and both are cleared
				// once used. Example: launched with AutoPlayTrack 3, playback starts at track 3
				// and autoPlayTrack returns to -1, so a later reconnect does not restart it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, and serviceBinding
			// is left for onStop to reset.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService, bound by onStart whenever cacheBound is false.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// mergeCache with the shared file name runs before selectCache with this activity's
			// file, and both run before startCacheTask launches the pass. If the playlist is not
			// built yet, startCacheTask does nothing, and refreshPlaylistView starts the pass
			// later.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Audio448541_cache.dat");
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheRequestTask is dropped together with the connection.
			cacheRequestTask = null;
		}
	};

	@Override
	protected boolean isDetailActivity() { return false; }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}	// AudioCacheServiceReceiver

	/**
	 * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so the
	 * controls follow the service only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the broadcasts sent by the AudioService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the bound service holds a list with this
			// playlist's id, so playback started from another list cannot repaint these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
				intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant exactly; a
				// missing or unknown name throws here.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState) {
					// A track is being prepared: show its title, show the pause button, stop the
					// blink, and set the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// A title showing no_track is kept as it is; any other title is blanked, so
					// the bar no longer names a stopped track.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the now playing text while stopped, if it has anything in it
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and makes the current time blink until another
					// state or onStop stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Update the list UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes straight to the seek bar, so it must use the same units as
					// the maximum that updatePlaybackUi takes from getDuration.
					int newPosition = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text that arrives while the
				// service is stopped blanks the title when it shows anything other than no_track.
				// Example: stopped with "Song A" shown, "Song B" arrives, and the title becomes
				// "".
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action)) {
				// An error text replaces the title; a broadcast without one changes nothing.
				String errorMessage = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}	// AudioServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * This is called by the SetRingtoneService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}	// SetRingtoneReceiver

	/**
	 * Applies the results of the playlist manager service, which leaves the resulting Playlist in
	 * Audio448541_PlaylistManager.getLastPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service counts as playing our list unless it is unbound or holds a list with
			// another id. A bound service with no list at all counts as ours and receives the
			// loaded list.
			boolean playingOurPlaylist = true;
			if ("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check to make sure we're playing the loaded playlist before
				// interfering with the audio service.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
					playingOurPlaylist = false;
				}
				// Repeat and shuffle come from preferences and override whatever the loaded file
				// held, so the user's last choice survives reloads.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio448541_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track into the new list
					// before the view is refreshed, and it hands the list over when the ids match.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is saved straight back. After expansion no save is sent,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Seek bar, title and buttons are updated for the new list, and a paused
					// service restarts the blink.
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check to make sure we're playing the loaded playlist before
				// interfering with the audio service.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
					playingOurPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio448541_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when getLastPlaylist returned null.
				hideRefreshAction();
			} else if ("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has a visible effect, hiding the spinner that
					// expandPlaylist started; save and load errors change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

	}	// PlaylistManagerReceiver

	/**
	 * Returns a "listening to" message describing the audio item.
	 * @param audioItem		the item to describe
	 */
	private String describeItem(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from the fields that are present, appends the uri
		// for remote items, falls back to the uri when the title is empty, and wraps the result in
		// the listening_to string. Example: title "Song", artist "A", no album, year "1999", local
		// file gives "Song (A, 1999)". With no title and uri "x.mp3" it gives "x.mp3".
		String rv = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					String uri = audioItem.uri;
					title += uri;
				}
				rv = title;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					rv = audioItem.uri;
				}
			}
		}
		String message = getString(R.string.listening_to, rv);
		return message;
	}

	/**
	 * pixel -1 means no color was supplied. normalColor then comes from the toolbar theme's text
	 * color, or keeps its current value when the theme attribute is absent. accentColor is the
	 * theme's dimmed form of normalColor and tints only the shuffle and repeat indicators;
	 * updateShuffleIcon and updateRepeatIcon switch an active indicator to normalColor.
	 */
	private void applyToolbarTheme(int pixel) {
		if (pixel == -1) {
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			normalColor = pixel;
		}
		accentColor = normalColor;
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply the toolbar theme to the shuffle and repeat indicators
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns the name of the analytics event for this activity type.
	 */
	private static String getEventName() {
		// Evaluates to "audio_event": "Audio" lowercased, followed by the suffix.
		String rv = "Audio";
		rv = rv.toLowerCase() + "_event";
		return rv;
	}

	/**
	 * Negative indexes are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) { return; }

		// Start the audio service (and track position, if specified)
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track index, which is how onContextItemSelected recovers both.
	 * Nothing is added for an index outside the playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if ((audioItem != null)) {
				String title = audioItem.title;
				contextMenu.setHeaderTitle(title);
				contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when hasTelephony is true. Its item id is the
			// track index used in onContextItemSelected.
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the control bar from its stub, wires the buttons and the list, restores the saved
	 * UI state, and then either starts a load, builds the playlist from resources, or waits for a
	 * manager operation already running. Last, it loads the ad, records the rotation and tints the
	 * controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio448541_activity_title);

		ViewStub musicControlsView;
		musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so later lookups of
			// R.id.music_controls, such as the one in onToolbarSwatchReady, find the inflated bar.
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();
			if (inflatedView == null) {
				musicControlsView.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Set up the shuffle and repeat buttons
		ImageButton indicatorButton;
		indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		// Hook up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because neither this line nor later uses of
		// recyclerView check for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listenerCategory == -1) {
			listenerCategory = ListeningLabels.getDefaultLabel(this);
		}

		boolean ignoreExpireTime = false;
		// Restore the UI state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup that was running when the state was saved is a reason to ignore
			// the playlist's age on reload.
			ignoreExpireTime = (pendingItem != null);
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// Do we need to reload the playlist?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		// AutoPlayTrack is -1 when the extra is absent, which leaves autoplay off.
		if (intent != null) {
			// Check for track to play when playlist manager loads it
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Expand or reload the playlist, as necessary
		if (!Audio448541_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448541_track_types, R.array.Audio448541_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms. An open track-info dialog or a restored
				// lookup drops the limit to 0.
				long maxAge = 1000L * 60L * 60L * 24L;	// 1 day
				// Reload regardless of age after a restored track info request
				if (showingTrackInfo || ignoreExpireTime) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The name and the class-name id match those in expandPlaylist, so hasSameId
				// recognises the service's list across activity instances and rotations.
				playlistExpander.name = "Audio448541/playlist_874716_671315_448541";
				Playlist.PlaylistExpander loadedExpander = playlistExpander
						.fromResources(this,
								R.array.Audio448541_track_files,
								R.array.Audio448541_track_titles,
								R.array.Audio448541_track_descriptions,
								R.array.Audio448541_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load or expansion already running is not started again, and its broadcast reaches
			// the receiver registered in onStart. The flags are recomputed only on a fresh start;
			// after rotation the values restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio448541_track_types, R.array.Audio448541_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion shows the spinner, or sets progressWhenReady until the menu
			// exists.
			if (Audio448541_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up advertising into given layout container
		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);

		// Initialize the last rotation value
		Display display;
		WindowManager windowManager;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		if (display != null) {
			// When no display is returned, lastRotation stays -1.
			lastRotation = display.getRotation();
		}

		// Update the toolbar color
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * play, pause and stop act only while the service is bound. previous and next move the service
	 * when it plays this list and otherwise move only the list cursor. shuffle and repeat cycle
	 * the saved mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// The whole playlist is handed over again before the play intent, which carries
				// the playlist's current index; a null playlist sends index 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist guarantees that audioService is non-null before its action is
				// read.
				if (isPlayingPlaylist()) {
					// Move to the previous item in the playlist
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// When the service does not hold this list, only the cursor moves, and the
					// adapter redraws so the highlighted row follows it.
					playlist.previous();
					// Update the view so user knows where the cursor is
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Move to the next item in the playlist
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Update the view so user knows where the cursor is
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Switch shuffle mode's icon/tint and then make toasted message
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The toggle reads the saved preference rather than the playlist field, so it
				// flips the value that the indicator shows.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Switch repeat mode's icon/tint and then make toasted message
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, saving the new mode and
				// toasting its message.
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the items of the track context menu.
	 * @param item		the specific menu item that was clicked
	 * @return			true if a click was handled, or the result of a call to the
	 * 			superclass for an unhandled click
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			// Group 6 (track info) is handled after the switch; every other group is dispatched by
			// number here.
			if (groupId != 6) {
				switch (groupId) {
					// Ringtone, notification and alarm share one chain: WRITE_SETTINGS through the
					// system screen when canWriteSettings is false, then storage permission, then
					// saveRingtoneFromPlaylist. The group number travels along as the request
					// code. A disabled entry breaks out of the switch and still returns true
					// below.
					case 1:
						if (ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(2, itemId);
							} else {
								requestWriteSettingsPermission(2, itemId);
							}
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(3, itemId);
							} else {
								requestWriteSettingsPermission(3, itemId);
							}
							return true;
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							Intent sendIntent = null;
							// Shares a description of the chosen track as plain text; a missing
							// playlist or item shows an error toast and starts nothing.
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									String description = describeItem(audioItem);
									if (description.length() == 0) {
										description = getString(R.string.listening_to, ListeningLabels.getLabel(this, listenerCategory));
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, description);
								} else {
									Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
									toast.show();
								}
							} else {
								Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
								toast.show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
						break;
					// Downloads the track and plays it afterwards. The cache service gets a
					// PendingIntent that starts AudioService on this track, and that intent
					// carries the playlist id, the manager's action prefix, the title, and a
					// second PendingIntent that loads the saved playlist file.
					case 11:
						// Download the item and play it when the download completes
						if (playlist != null) {
							AudioItem current = playlist.getItem(itemId);
							if ((current != null) && current.isCacheable() && !current.type.isLiveStream()) {
								// IdGenerator supplies distinct request codes, so the system does
								// not return an earlier PendingIntent whose intent compares equal.
								int taskCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = current.title;
								Intent playIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio448541_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty()) {
									playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", title);
								}
								String filename = "Audio448541_playlist.json";
								Intent loadPlaylistIntent = Audio448541_PlaylistManager.createLoadIntent(this, filename);
								PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
								playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								final PendingIntent autoplayIntent = PendingIntent.getService(this, taskCode, playIntent, 0);
								if (autoplayIntent != null) {
									// A bound cache service takes the request directly; otherwise
									// the same request is sent as a DOWNLOAD intent that starts
									// the service.
									if (audioCacheService != null) {
										audioCacheService.download(current.uri, false, true, autoplayIntent);
									} else {
										Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", current.uri);
										intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
										intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								// Reached only when no PendingIntent came back; the toast reports
								// it, and the event still counts as handled.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						// Download the item without playing it
						if (playlist != null) {
							// The same download without playback; live streams and items that
							// cannot be cached fall through to the break.
							AudioItem audioItem2 = playlist.getItem(itemId);
							if ((audioItem2 != null) && audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem2.uri);
									return true;
								}
								Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", audioItem2.uri);
								intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;
					case 13:
						// Cancelling needs a bound cache service; without one nothing happens.
						if ((playlist != null) && (audioCacheService != null)) {
							AudioItem current = playlist.getItem(itemId);
							if (current != null) {
								audioCacheService.cancelDownload(current.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15: {
						// Start the audio service (and track position, if specified)
						playTrack(itemId);

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					case 16:
						// Pause, like stop in group 17, acts only on the track the service is on
						// in this playlist; any other row falls through.
						if ((audioService != null) && (playlist != null)
								&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case 17:
						if ((audioService != null) && (playlist != null)
								&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case 18:
						// Rewind the item to its start
						if ((audioService != null) && (playlist != null)) {
							// For the service's current track, playback seeks to 0, and the cache
							// value is set to 0 when the cache is bound. For any other row only
							// the cache value is reset. The list redraws only when something was
							// updated.
							boolean updated = false;
							if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemValue(playlist.getUri(itemId), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(itemId), 0);
								updated = true;
							}
							if (updated) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						// Deletes the track's cached copy, either directly or through a DELETE
						// intent when the cache service is unbound.
						if (playlist != null) {
							AudioItem current = playlist.getItem(itemId);
							if (current != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(current.uri);
									return true;
								}
								Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", current.uri);
								startService(intent);
								return true;
							}
						}
						break;
					default:
						// Unknown groups go to the superclass.
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Show the track info
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item is stored in pendingItem before showDialog(3), because
					// onPrepareDialog for that dialog reads it to start the lookup.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			// Every group handled by the switch returns true here, even when it acted on nothing.
			// Example: group 1 with ringtoneMenuEnabled false breaks out of the switch and ends
			// here.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while that info
	 * is fetched. showDialog creates each id once and reuses it, so the per-show content is filled
	 * in onPrepareDialog, and removeDialog(3) discards the progress dialog so the next lookup
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rv = null;
		switch (id) {
			case 2: {
				// Inflate a custom view for the dialog which scrolls.
				Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				// Kept in trackInfoView so that onPrepareDialog can fill its rows and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog alertDialog = new AlertDialog.Builder(this)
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
				rv = alertDialog;
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and clears its item; with no
				// task pending it does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				rv = progressDialog;
				break;
			}

			default: {
				rv = super.onCreateDialog(id);
				break;
			}
		}
		return rv;
	}

	/**
	 * Share is shown as an action when shareMenuVisible is set. Refresh is kept only when
	 * needRefresh is set, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			// We no longer need the refresh menu item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Set up advertising into given layout container
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);
	}

	/**
	 * Cancels a running track-info lookup and drops the service reference; unbinding is done in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		// Cleanup tasks
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true at once. Anything left with rv false, including the shuffle
	 * entries, is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				rv = true;
				break;
			case R.id.share: {
				// A prepared service supplies the now-playing text, followed by the uri for a
				// remote item. Otherwise the playlist's current item is described, and with
				// neither the generic label is used. Example: text "Song" on a remote item with
				// uri U gives listening_to("Song"), a space, then U.
				String sendString = "";
				// Determine the description for the current sound
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						sendString = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.isRemote()) {
						if (sendString.length() > 0) {
							sendString += " ";
						}
						sendString += item1.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item1 = playlist.getCurrentItem();
					sendString = describeItem(item1);
				}
				// Use the generic message if there is no description
				if (sendString.length() == 0) {
					sendString = getString(R.string.listening_to, ListeningLabels.getLabel(this, listenerCategory));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sendString);
				startActivity(sendIntent);
				rv = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rv = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rv = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rv = true;
				}
				break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				rv = true;
				break;
			case R.id.refresh: {
				// Save the playlist position
				savePosition();
				// Refresh re-expands from the resources and shows the spinner until
				// PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rv = true;
				break;
			}

			default:
				break;
		}
		if (rv) {
			return rv;
		} else {
			rv = super.onOptionsItemSelected(item);
			return rv;
		}
	}

	/**
	 * Saves the list position each time the activity leaves the foreground and clears retaining,
	 * which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save the playlist position
		savePosition();
		retaining = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields on every show; dialog 3 starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					// Display title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String value = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(value);
					}
					// Display 'artist' row
					int headingId = R.id.artist_heading;
					int lineId = R.id.artist_line;
					int textId = R.id.artist_text;
					// Each row's heading, separator and text are shown when the value is non-empty
					// and set to GONE otherwise; the same pattern repeats for album, year,
					// trackInfoShoutcast and description.
					int headerVisibility = View.VISIBLE;
					textView = (TextView) trackInfoView.findViewById(textId);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						headerVisibility = View.VISIBLE;
						String value = trackInfoArtist;
						if (textView != null) {
							textView.setText(value);
						}
					} else {
						headerVisibility = View.GONE;
					}
					View lineView;
					lineView = trackInfoView.findViewById(headingId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					lineView = trackInfoView.findViewById(lineId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					if (textView != null) {
						textView.setVisibility(headerVisibility);
					}

					// Display 'album' row
					headingId = R.id.album_heading;
					lineId = R.id.album_line;
					textId = R.id.album_text;
					headerVisibility = View.VISIBLE;
					textView = (TextView) trackInfoView.findViewById(textId);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						headerVisibility = View.VISIBLE;
						String value = trackInfoAlbum;
						if (textView != null) {
							textView.setText(value);
						}
					} else {
						headerVisibility = View.GONE;
					}
					lineView = trackInfoView.findViewById(headingId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					lineView = trackInfoView.findViewById(lineId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					if (textView != null) {
						textView.setVisibility(headerVisibility);
					}

					// Display 'year' row
					headingId = R.id.year_heading;
					lineId = R.id.year_line;
					textId = R.id.year_text;
					headerVisibility = View.VISIBLE;
					textView = (TextView) trackInfoView.findViewById(textId);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						headerVisibility = View.VISIBLE;
						String value = trackInfoYear;
						if (textView != null) {
							textView.setText(value);
						}
					} else {
						headerVisibility = View.GONE;
					}
					lineView = trackInfoView.findViewById(headingId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					lineView = trackInfoView.findViewById(lineId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					if (textView != null) {
						textView.setVisibility(headerVisibility);
					}

					// Display 'shoutcast' row
					headingId = R.id.shoutcast_heading;
					lineId = R.id.shoutcast_line;
					textId = R.id.shoutcast_text;
					headerVisibility = View.VISIBLE;
					textView = (TextView) trackInfoView.findViewById(textId);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						headerVisibility = View.VISIBLE;
						String value = trackInfoShoutcast;
						if (textView != null) {
							textView.setText(value);
						}
					} else {
						headerVisibility = View.GONE;
					}
					lineView = trackInfoView.findViewById(headingId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					lineView = trackInfoView.findViewById(lineId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					if (textView != null) {
						textView.setVisibility(headerVisibility);
					}

					// Display 'description' row
					headingId = R.id.description_heading;
					lineId = R.id.description_line;
					textId = R.id.description_text;
					headerVisibility = View.VISIBLE;
					textView = (TextView) trackInfoView.findViewById(textId);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						headerVisibility = View.VISIBLE;
						String value = trackInfoDescription;
						if (textView != null) {
							lineView = trackInfoView.findViewById(headingId);
							if (lineView != null) {
								lineView.setVisibility(headerVisibility);
							}
							lineView = trackInfoView.findViewById(lineId);
							if (lineView != null) {
								lineView.setVisibility(headerVisibility);
							}
							textView.setText(value);
							textView.setVisibility(headerVisibility);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							final ScrollView scroll = scrollView;
							if (scrollView != null) {
								// Restore the saved scroll position once the layout is done
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
					} else {
						headerVisibility = View.GONE;
					}
					lineView = trackInfoView.findViewById(headingId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					lineView = trackInfoView.findViewById(lineId);
					if (lineView != null) {
						lineView.setVisibility(headerVisibility);
					}
					if (textView != null) {
						textView.setVisibility(headerVisibility);
					}
				}
				break;
			}
			// A live stream is queried online unless its uri equals lastBadHtml, in which case an
			// empty status is shown at once. An asset is read from the app's assets, and anything
			// else is read as a file path. Each branch stores its task in pendingTask and returns.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							Downloader downloader = new Downloader(new Audio448541TrackInfoResultListener(this, item));
							pendingTask = downloader;
							downloader.execute(new String [] {item.uri});
							return;
						}
						showTrackInfo(item, StreamStatus.empty());
						return;
					}
					pendingItem = item;
					Audio448541TrackInfoCallback resultListener = new Audio448541TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask metadataTask = new AssetMetadataTask(resultListener);
						pendingTask = metadataTask;
						try {
							String fileName = item.uri;
							// Asset path example: folder "sounds" and file "a.mp3" give
							// "sounds/a.mp3"; a null or empty folder gives "a.mp3".
							String folderName = playlist.folder;
							String path = ((folderName != null) && !"".equals(folderName))
									? folderName + "/" + fileName
									: fileName;
							metadataTask.execute(new AssetFileDescriptor [] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							// When openFd fails, the lookup is abandoned. The dialog removal and
							// the toast are posted, so they run after onPrepareDialog has
							// returned.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String text = getString(R.string.asset_file_not_found, item.uri, playlist.folder);
										Toast toast = Toast.makeText(Audio448541.this, text, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
							return;
						}
					}
					FileMetadataTask metadataTask = new FileMetadataTask(resultListener);
					pendingTask = metadataTask;
					metadataTask.execute(new String [] {item.uri});
					return;
				}
				// With no item to look up, the progress dialog is removed and a toast is shown,
				// also posted until after the current call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast toast = Toast.makeText(Audio448541.this, R.string.no_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved preferences before the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rv = false;

		// Check the right shuffle mode menu item
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId =
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
						);
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Check the right repeat mode menu item
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		rv = super.onPrepareOptionsMenu(menu);
		return rv;
	}

	/**
	 * The request code is the menu group passed through requestStoragePermission: 1 ringtone, 2
	 * notification, 3 alarm. The pending type and track are reset in every case, including a
	 * refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * When a stopped activity comes back, an expandable list is refreshed according to the
	 * manager's stored status. EXPANDED expands again and SAVED reloads with a one-day maximum
	 * age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Expand or reload the playlist, as necessary
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio448541_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000L * 60L * 60L * 24L;	// 1 day
				loadPlaylist(maxAgeMillis);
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

	/**
	 * Only records that the instance is kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		Object rv = super.onRetainCustomNonConfigurationInstance();
		return rv;
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll position is read from the live dialog
	 * only while it is showing; otherwise the key is left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the track info scroll position
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the last status message that was displayed in the now-playing box
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Binds AudioService and AudioCacheService and registers the three receivers. Each step is
	 * guarded, so a repeated onStart neither binds nor registers twice, and onStop undoes all of
	 * them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			int flags = Context.BIND_AUTO_CREATE;
			Intent serviceIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
			ServiceConnection connection = audioServiceConnection;
			bindService(serviceIntent, connection, flags);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Create the AudioServiceReceiver, if necessary
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Create the ringtone receiver if necessary
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Create the playlist receiver if necessary
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// With no service yet, the controls show the idle state until onServiceConnected updates
		// them again.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters the receivers, and drops cached views so that
	 * they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist, if necessary
		if (playlistExpandable && !Audio448541_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// startCacheTask starts a pass only while cacheTask is null, so clearing it here is what
		// allows the next start to run a new pass.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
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
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Release the playlist receiver, if necessary
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// setTrackTitle and updatePlaybackUi look these views up again when they are null.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
		// The connection callback starts the blink again after the next start.
		stopBlinking();
	}

	/**
	 * -1 means no swatch color: the control bar keeps its background, and applyToolbarTheme falls
	 * back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantLeftColor, int vibrantRightColor) {
		if (vibrantLeftColor != -1) {
			toolbarColor = vibrantLeftColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(vibrantRightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs the cache task once per start, as soon as both the cache service and the list are there.
	 */
	private void startCacheTask() {
		// Needs both the cache service and a playlist, so whichever arrives second, the cache
		// connection or refreshPlaylistView, starts the pass.
		if ((audioCacheService != null) && (playlist != null) && (cacheTask == null)) {
			// The owner is read on the worker thread, so it is set before execute.
			cacheTask = new PlaylistCacheTask();
			cacheTask.owner = Audio448541.this;
			cacheTask.execute();
		}
	}

	/**
	 * Installs a PlaylistAdapter on first use or gives the playlist to the existing one, scrolls
	 * to the row that savePosition stored, starts the cache pass, and then performs any pending
	 * autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448541));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		startCacheTask();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped or is paused on some other
				// list; otherwise the request is dropped. Example: autoPlayTrack 2 while the
				// service is playing another list gives neither case, so nothing plays and
				// autoPlayTrack becomes -1.
				if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playingOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText is updated even when the view cannot be found, so the saved state and later
		// comparisons see the intended title.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis unchanged;
	 * onCreate sends 0 after a restored track-info request.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.action.LOAD",
				null, this, Audio448541_PlaylistManager.class);
		String filename = "Audio448541_playlist.json";
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String rv = getString(resId);
		return rv;
	}

	/**
	 * The manager takes the list from setLastPlaylist, so that call comes before startService; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.action.SAVE",
				null, this, Audio448541_PlaylistManager.class);
		String filename = "Audio448541_playlist.json";
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", filename);
		// Prepare the playlist manager to save the playlist
		Audio448541_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * permissionCode serves as the request code and as pendingPermissionType, so
	 * onRequestPermissionsResult and the rationale dialog can recover the sound type and the
	 * track. When permission is already granted, the sound is set at once and the pending pair is
	 * cleared.
	 */
	private void requestStoragePermission(int permissionCode, int index) {
		String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingPermissionType = permissionCode;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				// Explain why the permission is needed before asking again
				String content;
				content = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio448541.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							// Treat all other cases as negative
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(content, clickListener, cancelListener);
				return;
			}

			// Permission has not been granted and must be requested.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionCode);
		} else {
			// Permission was already granted
			switch (permissionCode) {
				case 1:
					saveRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * True only when the service is bound and holds a list with this playlist's id, whether or not
	 * it is the same instance.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Stopping also forces the time view visible, so a blink halted mid-cycle does not leave the
	 * time hidden; with no time view found yet, the timer is left running.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both icons follow the saved preferences, not the playlist fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Returns true if the cached copy of the given file exists.
	 */
	boolean fileExists(String path) {
		// False for a null or empty path or an unbound cache service. Otherwise the path is mapped
		// through the cache's getCachedFilePath before the existence check.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track that the
	 * service is currently on selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service shares the activity's instance, no track needs carrying over. A
				// different instance is handed over only when its id matches, and its current
				// track is first copied into newPlaylist.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the service's
					// current item. Otherwise that item is looked up in newPlaylist by identity,
					// then by uri. Example: index 4 holds a different item and the current item
					// sits at 6 in the new list, so newPlaylist's cursor becomes 6; when it is not
					// found, the index stays -1 and the cursor is left as it was.
					if ((playingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						// Look up the playing item in the new playlist
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The service's playback state is copied into the list before it is handed over,
				// so savePosition can store it later.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String rv;
		rv = getString(R.string.Audio448541_activity_title);
		return rv;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String rv;
		rv = "Audio";
		return rv;
	}

	/**
	 * Moves the cursor, then starts playback only when the adapter has an item at that index and
	 * the service is bound; otherwise only the cursor moves. recyclerView must be non-null.
	 */
	private void playTrack(int trackIndex) {
		// Jump to the specific track in our playlist
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final RecyclerView list;
		list = recyclerView;
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if ((item != null) && (audioService != null)) {
			// Start the audio service at the given track
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// titleView is dropped so that setTrackTitle looks it up again.
			titleView = null;
			// When the connection has dropped, the play intent itself is used to bind again, and
			// the controls are updated by onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				int flags = Context.BIND_AUTO_CREATE;
				ServiceConnection connection = audioServiceConnection;
				bindService(intent, connection, flags);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing another
	 * toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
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
	 * Fills the track info fields from the online stream info.
	 */
	private void fillTrackInfo(AudioItem item, StreamStatus info) {
		String textValue;
		// StreamStatus.empty() is compared by identity, so only that shared instance counts as no
		// info. Example: item "Radio" with song "Tune" gives "Radio", two line breaks, then
		// "Tune". The status text puts online state, listeners, peak, maximum and bitrate on
		// separate lines; artist, album and year are blanked, so their rows hide.
		if ((info != null) && (info != StreamStatus.empty())) {
			String lineFeed = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			textValue = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			textValue += lineFeed;
			textValue += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			textValue += lineFeed;
			textValue += getString(R.string.metadata_peak_listeners, info.peakListeners);
			textValue += lineFeed;
			textValue += getString(R.string.metadata_max_listeners, info.maxListeners);
			textValue += lineFeed;
			textValue += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			textValue = "";
		}
		trackInfoShoutcast = textValue;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the background task that requests online track info.
	 * @param item	the item the info was requested for
	 * @param info	the info that was received
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		// Called from the lookup, so the pending fields are cleared here and the dialog work is
		// posted to the handler: remove the progress dialog, fill the fields, reset the scroll,
		// then show dialog 2.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Called by the track info helpers: the lookup is over, the dialog scroll starts at the top,
	// and no lock is needed.
	void clearTrackInfoCallback() {
		pendingTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	void acquireTrackInfoDialogLock() {
	}

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Schedules itself again every second only while the service reports playing, so it
			// stops after a pause or stop; a position of -1 from the service shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String timeText = TimeFormatter.format(currentPosition);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again on each call. When the service plays this list, it enables
	 * seeking, sets the maximum to the duration, syncs the position and the times, starts the
	 * updater and installs a listener. Otherwise it returns every control to the idle state and
	 * redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none has been shown yet or it reads
					// no_track, so an error or stream text already on screen is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String titleText = audioService.getNowPlayingText();
						setTrackTitle(titleText);
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String timeText = TimeFormatter.format(currentPosition);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTime(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. Dragging the bar seeks the service
				// only while it plays this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String nowText = TimeFormatter.format(progress);
							setCurrentTime(nowText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only while playing with this list in the service; in every
		// other case the play button shows.
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With the refresh item present, the spinner replaces it at once; otherwise the request waits
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			// Show it once the menu item exists
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores an unexpanded playlist with the same name, modes and class-name id as the last
	 * playlist, then asks the manager to expand it from the four resource arrays and save the
	 * result to the playlist file. The local variable shadows the field, which stays as it was
	 * until PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		// Start an expander operation to complete the playlist
		Intent intent0 = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio448541_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio448541/playlist_874716_671315_448541";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.id = getClass().getName();
		Playlist playlist = playlistExpander.build();
		Audio448541_PlaylistManager.setLastPlaylist(playlist);
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448541_track_files);
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448541_track_titles);
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448541_track_descriptions);
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448541_track_types);
		String fileName = "Audio448541_playlist.json";
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", fileName);
		intent0.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent0);
		// Indicate that we're updating the playlist
		showRefreshAction();
	}

	/**
	 * Shuffling is applied to this playlist and also to the service's list when that list is a
	 * separate instance, or when this activity has no playlist; a shared instance is shuffled
	 * once. The mode is then shown, saved under PLAYLIST_MODE, and toasted when a message is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServiceList = null;
		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		}
		// Set shuffle mode as appropriate.
		if (audioServiceList != null) {
			audioServiceList.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !audioServiceList.isSameInstance(playlist) : true)) {
				audioServiceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save the playlist mode so we can recall it the next time this activity resumes
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle drawable in the dimmed accent color; SHUFFLE keeps the
	 * current drawable and switches to the normal color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(shuffle);
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist and the REPEAT_MODE preference; the preference is
	 * what getSavedRepeatMode and the menus read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update the audio service's settings
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Set repeat mode as appropriate.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save the repeat mode so we can recall it the next time this activity resumes
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat drawable in the dimmed color; ONE_TRACK shows the repeat-one drawable
	 * and ALL_TRACKS the repeat drawable, both in normalColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					int resId = R.drawable.ic_repeat_black_24dp;
					Drawable drawable = getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					int resId = R.drawable.ic_repeat_one_black_24dp;
					Drawable drawable = getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					int resId = R.drawable.ic_repeat_black_24dp;
					Drawable drawable = getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					int primaryColor = ThemeUtils.getColor(Audio448541.this, R.attr.colorPrimary);
					imageView.setColorFilter(primaryColor);
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					int resId = R.drawable.ic_repeat_black_24dp;
					Drawable drawable = getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none), the playlist's playback state and
	 * its current index in the activity's own preferences; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int playingIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", playingIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A missing key gives OFF, and a stored name must match a RepeatMode constant exactly for
	 * valueOf. The playlist, service and OFF fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode rv = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefName = "REPEAT_MODE";
			String defaultValue = Playlist.RepeatMode.OFF.name();
			rv = Playlist.RepeatMode.valueOf(prefs.getString(prefName, defaultValue));
		}
		if (rv == null) {
			if (playlist != null) {
				rv = playlist.repeatMode;
			} else if (audioService != null) {
				rv = audioService.getRepeatMode();
			} else {
				rv = Playlist.RepeatMode.OFF;
			}
		}
		return rv;
	}

	/**
	 * Works like getSavedRepeatMode: a missing key gives SEQUENTIAL, and the fallbacks run only
	 * without preferences.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode rv = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefName = "PLAYLIST_MODE";
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			rv = Playlist.ShuffleMode.valueOf(prefs.getString(prefName, defaultValue));
		}
		if (rv == null) {
			if (playlist != null) {
				rv = playlist.shuffleMode;
			} else if (audioService != null) {
				rv = audioService.getShuffleMode();
			} else {
				rv = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return rv;
	}

	/**
	 * A named private preferences file that holds the shuffle and repeat modes, separate from the
	 * getPreferences file that savePosition uses.
	 */
	private SharedPreferences getPrefs() {
		String audioPrefsName = "com.mp3.master.kicau.burung.lengkap.AudioActivity";
		int prefsMode = Context.MODE_PRIVATE;
		SharedPreferences prefs = getSharedPreferences(audioPrefsName, prefsMode);
		return prefs;
	}

	/**
	 * Below API 23 there is no per-app WRITE_SETTINGS grant to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean rv = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rv = Settings.System.canWrite(Audio448541.this);
		}
		return rv;
	}

	/**
	 * Stores the pending sound type and track, then offers to open the system write-settings
	 * screen for this package with request code 50; onActivityResult continues the chain from
	 * there.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int index) {
		pendingPermissionType = permissionCode;
		pendingPermissionTrack = index;
		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Uri uri = Uri.parse("package:com.mp3.master.kicau.burung.lengkap");
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}
					// Treat all other cases as negative
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(prompt, clickListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen closes, a granted permission moves on to the storage request
		// with the stored type and track, and a refusal clears them.
		if (requestCode == 50) {
			boolean writeSettingsEnabled = canWriteSettings();
			if (writeSettingsEnabled) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					// Request permission to write external storage now that
					// WRITE_SETTINGS is enabled
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * cancelling goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio448541.this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Asks the SetRingtoneService to use the given playlist item as a system sound.
	 * @param index		index of the item in the playlist
	 * @param type		RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void saveRingtoneFromPlaylist(int index, int type) {
		// Needs mounted external storage; otherwise a toast names the sound type and no service is
		// started.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Context context = this;
					String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					return;
				} else {
					boolean readyForRingtone = hasTelephony();
					// Only the ringtone type is refused when hasTelephony is false, that is when
					// the device reports PHONE_TYPE_NONE. Notification and alarm sounds still go
					// through.
					if (!readyForRingtone && (type == RingtoneManager.TYPE_RINGTONE)) {
						int resId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the sound type go to SetRingtoneService,
					// whose results SetRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tests whether a URI differs from the one for which bad stream info was last received.
	 * @param blockingHtmlUri  URI to test
	 */
	private boolean isNewBadHtml(String blockingHtmlUri) {
		// null gives false. Example: with lastBadHtml "A", uri "A" gives false and uri "B" gives
		// true.
		return (blockingHtmlUri != null) && !blockingHtmlUri.equals(lastBadHtml);
	}

}
