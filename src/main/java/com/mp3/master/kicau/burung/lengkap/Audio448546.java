/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks have files on disk. onCreate either builds
 * the playlist from string-array resources or asks Audio448546_PlaylistManager to load or expand
 * it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist. onStart binds both services and registers the receivers, and onStop undoes all of it,
 * so every service call checks for a null reference. The playlist field is shared by the service
 * connection, the receivers and CacheRefreshTask, and each may swap in the service's own instance
 * when the ids match. Shuffle and repeat modes live in shared preferences and are copied into the
 * playlist and the service whenever they change.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * The adapter reports row taps through onItemClick and builds row context menus through
 * onCreateItemContextMenu, so both listener roles are handed to PlaylistAdapter as this activity.
 */
public class Audio448546 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioListAdapterListener, PlaylistAdapter.AudioListAdapterCallback
{
	/**********************************************************************
	 * Parent activity navigation.
	 */
	private static boolean sharedFlag = true;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity;
	 * isParentReachable queries it with the key "material".
	 */
	private static ParentReachability parentReachability = new ParentReachability();

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The answer comes from the shared ParentReachability for the key "material", not from
		// this instance's own state.
		return parentReachability.isReachable(this, "material");
	}

	/**********************************************************************
	 * Toast used for short status messages.
	 */
	private Toast toast = null;

	/**********************************************************************
	 * Variables for the toolbar colors.
	 */
	private int toolbarColor;
	/**
	 * Both tints start with the same ARGB value and an alpha of 0xDF. applyToolbarTheme replaces
	 * them: defaultTint marks controls and active modes, and tintColor is the dimmed shade used
	 * for inactive shuffle and repeat modes.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	// Media playback service.
	private AudioService audioService;
	// Audio cache service.
	private AudioCacheService audioCacheService;
	// Broadcast receivers.
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is null while it is unregistered; onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and sets it back to null, so none is
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and before the connection callback arrives, so onStop
	 * can still unbind a binding that has not completed yet.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * These flags decide which items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Blinking of the current time display.
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, on the thread that constructs it; the track info steps are posted
	 * through it so they run after the current showDialog or callback has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the current time view and then flips the flag, so the time
	 * alternates between visible and invisible while playback is paused. The blinker is started on
	 * the Paused state and stopped by stopBlinking, which also forces the view visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_METADATA_DOWNLOADING = 3;

	/**
	 * Asks the playlist manager service to read the saved playlist file; maxAgeMillis is passed on
	 * unchanged. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver. onCreate passes 0 while track info is shown, and
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.LOAD",
				null, this, Audio448546_PlaylistManager.class);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448546_playlist.json");
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Runs when the AudioService binding completes, after onStart or playTrack has called
	 * bindService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Binding to a local service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Only the connection callbacks change serviceBound; onStop clears it itself after
			// unbinding.
			serviceBound = true;

			// Brings the seek bar, times, title and buttons in line with the service before the
			// playlists are reconciled.
			refreshPlaybackUi();

			// onStop stopped the blinker, so it is started again here if this playlist is paused
			// in the service.
			if (audioService != null && Audio448546.this.isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				// If the music is paused, start the blinker.
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Reconciles the two playlists. A service with no playlist or an empty one receives
			// this activity's playlist; a service whose playlist has the same id keeps its own
			// instance, which this activity then adopts so indices and states agree with what is
			// playing. A service holding another playlist is left untouched.
			if (playlist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Playlist is new or empty. Save the given playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.hasSameId(audioServicePlaylist)) {
					// Use the playlist of the service.
					playlist = audioServicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					// The adapter must show the adopted instance, not the one it was created with.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A track requested through the "AutoPlayTrack" intent extra is played once the
				// service is available, then the request is cleared so a later reconnect does not
				// play it again.
				if (autoPlayTrack >= 0) {
					Audio448546.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					// Play the first track.
					Audio448546.this.playTrack(0);
					autoStartPending = false;
				}
			}

			// Update the shuffle and repeat indicators.
			Audio448546.this.updateShuffleIndicator(Audio448546.this.getShuffleMode());
			// The modes come from the preferences, so the indicators show the stored choice
			// whichever playlist instance is now in use.
			Audio448546.this.updateRepeatIndicator(Audio448546.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs when the AudioCacheService binding made in onStart completes.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Binding to a local service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// mergeCache is called before selectCache so both files have been handled before
			// startCacheRefresh looks at the cache.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Audio448546_cache.dat");
			// Does nothing if the playlist has not arrived yet; refreshPlaylistView starts the
			// refresh once it has.
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache-related request holder is dropped together with the connection.
			pendingHolder = null;
		}
	};

	/**********************************************************************
	 * Variables for the seek bar and playback time.
	 */

	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by the set...Text helpers; onStop and playTrack clear
	 * trackTitleView so the next setTrackTitleText looks it up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**********************************************************************
	 * Text shown as the track title.
	 */

	private String statusText;

	/**********************************************************************
	 * Variables for Intent.
	 */

	// Track to play after the player service has connected.
	private int autoPlayTrack = -1;
	/**
	 * onCreate sets this to false; it is cleared again after the service connection or
	 * refreshPlaylistView has acted on it.
	 */
	private boolean autoStartPending;

	/**********************************************************************
	 * Variables for the playlist.
	 */

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Derived from the track types in onCreate and kept across recreation in the saved state;
	 * onStop saves the playlist and onRestart reloads it only when this is set.
	 */
	private boolean playlistExpandable;

	/**********************************************************************
	 * Variables for the indicators and buttons.
	 */

	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. startProgressWhenReady records a refresh
	 * animation that was requested before that menu item existed.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;
	/**
	 * Cached buttons; updatePlayPauseButtons looks them up again if they are null and keeps
	 * exactly one of them visible.
	 */
	private ImageButton pauseButton;

	/**********************************************************************
	 * Variables for the action bar menu.
	 */

	private MenuItem refreshMenuItem;

	/**********************************************************************
	 * Variables for the track info dialog.
	 */

	boolean showingTrackInfo;
	/**
	 * The track info fields are filled by fillTrackInfo, survive recreation through the saved
	 * state, and are read in onPrepareDialog; a null or empty field hides its heading, divider and
	 * text in the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;

	/**********************************************************************
	 * Variables for the track metadata dialog.
	 */

	AudioItem pendingItem;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when the
	 * result is shown, when the progress dialog is cancelled and in onDestroy.
	 */
	ItemTask pendingMetadataTask;
	private CacheRequestTask pendingHolder;
	/**
	 * Compared by isNewHtml and carried through the saved state under the key "LastBad7Html";
	 * volatile, so a value written on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Brings the cache service's state for each playlist item in line with the files on disk and
	 * with the player. The activity field must be set before execute; doInBackground then reads
	 * the activity's fields from a background thread, and onPostExecute redraws the list on the
	 * main thread when anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio448546 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changesWereMade = false;
			// With no playlist or no cache service nothing is checked and the result is false.
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
				}
			}
			else {
				// Read once per run; when storage is unavailable, every pinned or DOWNLOADED item
				// is treated as having no file.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the player connected, the task also corrects queued, playing and streaming
				// states and the state of the current item; without it only the file checks run.
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// The current item counts only when the service is playing this playlist;
					// otherwise a placeholder item from AudioItem.empty() is compared with every
					// row.
					AudioItem currentItem = (playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop cancelling the task
					// stops the work between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemAudioUrl = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Examine the current state of the item in the cache service
						// and fix it if necessary.
						if (activity.audioCacheService.containsItem(itemAudioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemAudioUrl);
							// A pinned item is only changed when its file is gone. An unpinned
							// DOWNLOADED item is marked cached or reset to NONE and is counted as
							// a change either way.
							if (cacheItem.pinned) {
								// The item is marked as downloaded; check that its file still exists.
								boolean isCached = false;
								if (storageAvailable) {
									isCached = activity.cachedFileExists(cacheItem.fileName);
								}
								if (!isCached) {
									// The item is no longer cached.
									activity.audioCacheService.setItemCached(itemAudioUrl, false);
									changesWereMade = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								// The current state of the cache item is DOWNLOADED.
								// Verify that the item is indeed cached and downloaded.
								boolean isCached = false;
								if (storageAvailable) {
									isCached = activity.cachedFileExists(cacheItem.fileName);
								}
								if (isCached) {
									// The item is downloaded.
									activity.audioCacheService.setItemCached(itemAudioUrl, true);
								} else {
									// The item is not downloaded.
									activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.NONE);
								}
								changesWereMade = true;
							}

							CacheItem.CacheItemState state = cacheItem.state;
							// Queued downloads are started again only when auto download is enabled
							// and the item is downloadable and not a live stream.
							if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
								// A queued item is restarted only when auto download is on, it is
								// cacheable and it is not a live stream; a playing or streaming
								// state on any item that is not the current one is set to STOPPED.
								if (item.isCacheable()) {
									// Restart the download of a queued item, except for live streams.
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
							}
							else if (((state == CacheItem.CacheItemState.PLAYING) ||
									(state == CacheItem.CacheItemState.STREAMING)) &&
									(!playlistIsCurrent || !isCurrentItem)) {
								// Only the current item may be playing or streaming.
								activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.STOPPED);
								changesWereMade = true;
							}
						}

						// The current item's state is overwritten from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused, untouched otherwise. Each
						// write counts as a change even if the state was already right, so the
						// list is redrawn on every run while this playlist plays or is paused.
						if (playlistIsCurrent && isCurrentItem) {
							// Fix the cache state of the current item if it does not match
							// the state of the audio service.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.PLAYING);
								}
								changesWereMade = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.PAUSED);
								changesWereMade = true;
							}
						}
					}
				}
				else {
					// The audio service is not connected.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemAudioUrl = item.uri;

						// Fix the current state of the item in the cache service.
						if (activity.audioCacheService.containsItem(itemAudioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemAudioUrl);
							if (cacheItem.pinned) {
								// The item is marked as downloaded; check that its file still exists.
								boolean isCached = false;
								if (storageAvailable) {
									isCached = activity.cachedFileExists(cacheItem.fileName);
								}
								if (!isCached) {
									// The item is no longer cached.
									activity.audioCacheService.setItemCached(itemAudioUrl, false);
									changesWereMade = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
								// The current state of the cache item is DOWNLOADED.
								// Verify that the item is indeed cached and downloaded.
								boolean isCached = false;
								if (storageAvailable) {
									isCached = activity.cachedFileExists(cacheItem.fileName);
								}
								if (isCached) {
									// The item is downloaded.
									activity.audioCacheService.setItemCached(itemAudioUrl, true);
								} else {
									// The item is not downloaded.
									activity.audioCacheService.setItemStatus(itemAudioUrl, CacheItem.CacheItemState.NONE);
								}
								changesWereMade = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean, which onPostExecute unboxes.
			return changesWereMade;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only if the task was not cancelled and
			// reported changes.
			Boolean changesWereMade = (Boolean) result;
			if (!isCancelled() && changesWereMade) {
				// The cache state of an item has changed.
				// Refresh the recycler view.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	// Task to refresh the audio cache states.
	private CacheRefreshTask cacheRefreshTask;

	// Receivers for intents from the services.

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is dropped unless the service is playing a playlist with this
			// playlist's id, so another playlist's playback never moves this screen's controls.
			String action = intent.getAction();
			if (!Audio448546.this.isPlayingThisPlaylist()) {
				// Only broadcasts for the current playlist are handled here.
				return;
			}
			if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
				intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				case Preparing:
					if (Audio448546.this.audioService != null) {
						// Preparing: the title comes from the service, the pause button is shown,
						// and the position display is reset to the start.
						Audio448546.this.setTrackTitleText(Audio448546.this.audioService.getNowPlayingText());
					}
					// Refresh the play and pause buttons.
					Audio448546.this.updatePlayPauseButtons(true);
					Audio448546.this.stopBlinking();
					// Reset the seek bar and the playback time.
					if (Audio448546.this.seekBar != null) {
						Audio448546.this.seekBar.setProgress(0);
					}
					Audio448546.this.setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (Audio448546.this.seekBar == null) {
						// onStop sets seekBar to null, so it is looked up again here before the
						// reset.
						Audio448546.this.seekBar = (SeekBar)Audio448546.this.findViewById(R.id.seekbar);
					}
					// Reset the seek bar and the playback time.
					if (Audio448546.this.seekBar != null) {
						Audio448546.this.seekBar.setProgress(0);
					}
					Audio448546.this.setCurrentTimeText("0:00");
					// Refresh the play and pause buttons.
					Audio448546.this.updatePlayPauseButtons(false);
					Audio448546.this.stopBlinking();
					// Clear the track title.
					if (Audio448546.this.statusText != null &&
							!Audio448546.this.statusText.equals(Audio448546.this.getString(R.string.no_track))) {
						// The title is blanked only when a real title is showing, so the no_track
						// text stays as it is.
						Audio448546.this.setTrackTitleText("");
					}
					break;

				case Playing:
					// refreshPlaybackUi sets the seek bar maximum from the track duration and
					// starts progressUpdater.
					Audio448546.this.refreshPlaybackUi();
					// Refresh the play and pause buttons.
					Audio448546.this.updatePlayPauseButtons(true);
					Audio448546.this.stopBlinking();
					break;

				case Paused:
					// Refresh the play and pause buttons.
					Audio448546.this.updatePlayPauseButtons(false);
					// Blink the current time while paused.
					if (Audio448546.this.titleBlinker != null) {
						// The blinker makes the current time flash until stopBlinking runs on the
						// next Preparing, Playing or Stopped state.
						Audio448546.this.titleBlinker.start();
					}
					break;

				default:
					break;
				}

				// Refresh the list when the player state changes.
				RecyclerView.Adapter adapter = Audio448546.this.recyclerView.getAdapter();
				// Every state change redraws all rows so the current row shows the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio448546.this.seekBar != null) {
					// The seek bar maximum is the service's duration, so positions from this
					// broadcast are in the same units as that duration.
					int position = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
					// Update the seek bar position.
					Audio448546.this.seekBar.setProgress(position);
					// Update the current time display.
					Audio448546.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no_track text. A real title that arrives
				// while the service is stopped and a real title is already showing is replaced by
				// an empty string; for example, while stopped with "Song A" shown, a new "Song B"
				// leaves the title blank.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = Audio448546.this.getString(R.string.no_track);
				}
				else {
					if (Audio448546.this.audioService != null &&
							Audio448546.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
							Audio448546.this.statusText != null &&
							!Audio448546.this.statusText.equals(Audio448546.this.getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				Audio448546.this.setTrackTitleText(newTitle);
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
				if (error != null) {
					// A non-null error message takes the place of the track title.
					Audio448546.this.setTrackTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// was playing the old playlist; a service with no playlist also counts as current.
				boolean serviceIsCurrent =
						((Audio448546.this.audioService != null) &&
								(Audio448546.this.audioService.getPlaylist() == null ||
								Audio448546.this.audioService.getPlaylist().hasSameId(Audio448546.this.playlist)));
				// The user's stored modes are read before the swap and applied to the loaded
				// playlist, so modes kept in the file do not override them.
				Playlist.RepeatMode repeatMode = Audio448546.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio448546.this.getShuffleMode();
				Playlist newPlaylist = Audio448546_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio448546.this.playlist = newPlaylist;
					Audio448546.this.playlist.repeatMode = repeatMode;
					Audio448546.this.playlist.shuffleMode = shuffleMode;
					// resetPlaylistTo carries the service's current track and state into the new
					// playlist before the list is redrawn and the file is saved again.
					Audio448546.this.resetPlaylistTo(Audio448546.this.playlist);
					Audio448546.this.refreshPlaylistView();
					Audio448546.this.updateShuffleIndicator(Audio448546.this.getShuffleMode());
					Audio448546.this.updateRepeatIndicator(Audio448546.this.getRepeatMode());
					Audio448546.this.savePlaylist();
					// The service is switched to the new instance only when it was playing this
					// playlist or had none.
					if (serviceIsCurrent) {
						Audio448546.this.audioService.setPlaylist(Audio448546.this.playlist);
						Audio448546.this.audioService.retryCount = 0;
					}
					final boolean playlistIsCurrent = Audio448546.this.isPlayingThisPlaylist();
					Audio448546.this.refreshPlaybackUi();
					if (Audio448546.this.audioService != null && playlistIsCurrent &&
							(Audio448546.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
						// If the music is paused, start the blinker.
						if (Audio448546.this.titleBlinker != null) {
							Audio448546.this.titleBlinker.start();
						}
					}
				}
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is built again by expansion, which
				// answers with PLAYLIST_EXPANDED.
				Audio448546.this.loadExpandedPlaylist();
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here (the expand
				// request asks the manager to save) and the refresh animation stops even when no
				// playlist came back.
				boolean serviceIsCurrent =
						((Audio448546.this.audioService != null) &&
								(Audio448546.this.audioService.getPlaylist() == null ||
								Audio448546.this.audioService.getPlaylist().hasSameId(Audio448546.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio448546.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio448546.this.getShuffleMode();
				Playlist newPlaylist = Audio448546_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio448546.this.playlist = newPlaylist;
					Audio448546.this.playlist.repeatMode = repeatMode;
					Audio448546.this.playlist.shuffleMode = shuffleMode;
					Audio448546.this.resetPlaylistTo(Audio448546.this.playlist);
					Audio448546.this.refreshPlaylistView();
					Audio448546.this.updateShuffleIndicator(Audio448546.this.getShuffleMode());
					Audio448546.this.updateRepeatIndicator(Audio448546.this.getRepeatMode());
					if (serviceIsCurrent) {
						Audio448546.this.audioService.setPlaylist(Audio448546.this.playlist);
						Audio448546.this.audioService.retryCount = 0;
					}
				}
				Audio448546.this.stopRefreshAnimation();
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			}
			else if ("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
				if (errorMsg != null) {
					// The STATUS extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes anything, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMsg);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio448546.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**********************************************************************
	 * Getters and setters for playlist mode.
	 */

	private SharedPreferences getPlayerPreferences() {
		// The file name does not contain this activity's name, so the
		// shuffle and repeat modes stored in it are not specific to this activity.
		return this.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Called from onPause and before a refresh. Only the index of the first fully visible row is
	 * read back, by refreshPlaylistView to restore the scroll position; -1, returned when no row
	 * is fully visible, is stored as 0. Nothing is saved while the layout manager is null.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the index of the first completely visible item.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Use Android's generic preference mechanism for this activity.
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// is paused.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Because the preference default is the SEQUENTIAL name, a non-null preferences object always
	 * yields a mode; the playlist, service and SEQUENTIAL fallbacks apply only when
	 * getSharedPreferences returns null. A stored string that is not a ShuffleMode constant name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get the shuffle mode from the preferences.
		Playlist.ShuffleMode modeFromPrefs = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeFromPrefsStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			modeFromPrefs = Playlist.ShuffleMode.valueOf(modeFromPrefsStr);
		}
		if (modeFromPrefs == null) {
		// If the shuffle mode could not be retrieved from the preferences,
		// then try to get it from the playlist.
		if (playlist != null) {
			modeFromPrefs = playlist.shuffleMode;
		}
		else {
		// If the playlist is not present, then try to get the shuffle mode from the audio service.
		if (audioService != null) {
			modeFromPrefs = audioService.getShuffleMode();
		}
		else {
			// Otherwise use the default mode.
			modeFromPrefs = Playlist.ShuffleMode.SEQUENTIAL;
		}}}
		return modeFromPrefs;
	}

	/**
	 * Works like getShuffleMode with the REPEAT_MODE key and OFF as the default; for example, with
	 * nothing stored, "OFF" is read and OFF is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get the repeat mode from the preferences.
		Playlist.RepeatMode modeFromPrefs = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeFromPrefsStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			modeFromPrefs = Playlist.RepeatMode.valueOf(modeFromPrefsStr);
		}
		if (modeFromPrefs == null) {
		// If the repeat mode could not be retrieved from the preferences,
		// then try to get it from the playlist.
		if (playlist != null) {
			modeFromPrefs = playlist.repeatMode;
		}
		else {
		// If the playlist is not present, then try to get the repeat mode
		// from the audio service.
		if (audioService != null) {
			modeFromPrefs = audioService.getRepeatMode();
		}
		else {
			// Otherwise use the default mode.
			modeFromPrefs = Playlist.RepeatMode.OFF;
		}}}
		return modeFromPrefs;
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(String htmlFromServer) {
		return (htmlFromServer != null) && !htmlFromServer.equals(lastBadHtml);
	}

    /**
     * Shows the repeat mode on the repeat indicator.
     * 
     * @param mode
     *            The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon dimmed, ALL_TRACKS the same icon at full tint, and
		// ONE_TRACK the repeat-one icon at full tint. For these three modes the filter set after
		// the switch is the one that remains; only the default case returns early with the dimmed
		// tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		int tint;
		if (repeatButton != null) {
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = tintColor;
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					tint = defaultTint;
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = defaultTint;
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}


    /**
     * Shows the shuffle mode on the shuffle indicator.
     * 
     * @param mode
     *            The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current icon at full tint, SEQUENTIAL sets the shuffle icon dimmed,
		// and any other mode returns early after setting the dimmed icon.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		int tint;
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE: {
					tint = defaultTint;
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = tintColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}


    /**********************************************************************
     * Sets the playlist repeat mode and shows a message toast.
     * 
     * @param mode
     * 			   The new repeat mode.
     * @param message
     * 			   The message to show, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Change the repeat mode of the service and the playlist.
		if (audioService != null) {
			// The service, the playlist, the indicator and the stored preference are all updated,
			// in that order, before the optional toast.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Change the default mode in the preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


    /**********************************************************************
     * Sets the playlist shuffle mode and shows a message toast.
     * 
     * @param mode
     * 			   The new shuffle mode.
     * @param message
     * 			   The message to show, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Change the shuffle mode of the playlist.
		if (playlist != null) {
			// Switching to SHUFFLE reshuffles the playlist each time; switching to SEQUENTIAL only
			// changes the field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Change the shuffle mode of the service's playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the very same instance it was already shuffled above, so
				// it is shuffled only when it is a different object.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Change the default mode in the preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**********************************************************************
	 * Playlist and user interface handling.
	 */

	// Hands the given playlist to the audio service, keeping the current track.
	private void resetPlaylistTo(Playlist pl) {
		// Hands pl to the service. If servicePlaylist.isSameInstance(playlist) fails and the service
		// playlist is not the same as pl, the method returns without handing pl over. Otherwise
		// the service's current track is carried into pl, and pl takes the service's playback
		// state.
		if (audioService != null && pl != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.hasSameId(pl)) {
						return;
					}
					// If the service's current index does not point at the item it is playing, the
					// track is searched in pl, first by item and then by URI; for example, an item
					// found at position 4 of pl makes 4 the new current index, and -1 leaves pl's
					// index as it is.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = pl.indexOf(currentItem);
							if (index == -1) {
								index = pl.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The playback state is copied whether or not the track index was carried over.
				pl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.retryCount = 0;
		}
	}

	// Bring the cache states of this playlist's items in line with the files and the player, once per
	// start, as soon as both the cache service and the list are there.
	private void startCacheRefresh() {
		// The null check allows one refresh per start; onStop cancels the task and sets the field
		// back to null, so the next start can run it again.
		if (audioCacheService != null && playlist != null && cacheRefreshTask == null) {
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio448546.this;
			cacheRefreshTask.execute();
		}
	}

	/**
	 * The first call creates the adapter with this activity as listener and callback; later calls
	 * only hand it the current playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio448546);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the location of the recycler view.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Scrolls to the row index that savePlaybackState stored in onPause.
				layoutManager.scrollToPosition(index);
			}
		}
		startCacheRefresh();

		// Play the requested track.
		if (playlist != null && audioService != null) {
			// A pending track is played only when the service is stopped, or paused on another
			// playlist; otherwise the request is dropped, but it is cleared in both cases.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					Audio448546.this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending) {
				boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					// Play the first track.
					Audio448546.this.playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Builds an empty playlist named after the resources and hands it to the manager through its
	 * static current playlist before the service starts, then passes the resource array ids the
	 * manager expands it from. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void loadExpandedPlaylist() {
		// Start the playlist manager to expand the playlist.
		final Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio448546_PlaylistManager.class);

		// Give the playlist manager an empty playlist to expand.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio448546/playlist_874716_671315_448546";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// Both builders in this class set the id to the class name, so a reloaded or re-expanded
		// playlist carries the same id as one built from resources, and hasSameId comparisons with
		// the service keep matching.
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Audio448546_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio448546_track_files);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio448546_track_titles);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio448546_track_descriptions);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio448546_track_types);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448546_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save.
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start the animation for the action bar refresh menu item.
		startRefreshAnimation();
	}


	/**
	 * The manager reads the playlist from its static current playlist, so it is set before the
	 * service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.action.SAVE", null,
				this, Audio448546_PlaylistManager.class);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", "Audio448546_playlist.json");
		Audio448546_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the playlist to the track, then asks the service to play it. The item is looked up
	 * through the adapter, so recyclerView must exist; when there is no adapter item or no
	 * service, only the index changes and nothing plays.
	 */
	private void playTrack(int trackIndex) {
		// Ensure that the playlist is at the requested track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Construct an intent to start the player service.
		AudioItem trackToPlay = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackToPlay = adapter.getItem(trackIndex);
		}
		if (trackToPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clear the cached track title view.
			trackTitleView = null;
			// Binding here uses the play intent; an existing binding just refreshes the controls.
			if (!this.serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlaybackUi();
			}
		}
	}

	// Stops the blinker and shows the current time.
	private void stopBlinking() {
		// Does nothing until the current time view has been looked up, and then leaves it visible.
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**********************************************************************
	 * Checks whether this playlist is the one in the audio service.
	 * 
	 * @return Whether the current playlist is the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is missing; otherwise the playlist ids
		// decide.
		boolean isServiceThisPlaylist = false;
		if (audioService != null && playlist != null) {
			isServiceThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
		}
		return isServiceThisPlaylist;
	}

	/** Shows a message in a toast.
     * 
     * @param message The message to be shown in a toast.
     */
    private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen; empty and null
		// messages are ignored.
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
	 * The seek bar is looked up on every call because onStop clears it. The controls are live only
	 * when the service is connected and playing this playlist; otherwise everything is reset to
	 * zero times, the no_track title and the play button.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The player is in a playback-capable state.
					seekBar.setMax(audioService.getDuration());

					// Get the track title from the service.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Get the current playback position.
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 with the bar at the start.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					// While playing, progressUpdater runs one second later and then reschedules
					// itself.
					if (audioService.isPlaying() == true) {
						// Start updating the position.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// The service is not in a playback-capable state.
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. It seeks only for user drags and only
				// while this playlist is playing, but updates the time text for any user drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Tell the service to change the playback position.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Then set the current time.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Set the play and pause button status to reflect
				// the service status.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			// The service is not connected or the current playlist is not the playing playlist.
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// Redraws the rows so none still shows a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fills the track info fields for DIALOG_TRACK_INFO. A null result, or the
	 * StreamStatus.empty() instance, shows only the playlist title and description. Otherwise
	 * the stream title follows after a blank line, and the server lines are built from the result.
	 * For example, "Song" and "Live" give "Song", an empty line, then "Live". getSongTitle must
	 * not return null.
	 */
	private void fillTrackInfo(AudioItem item, StreamStatus result) {
		if (result == null || result == StreamStatus.empty()) {
			// Only the title and description from the playlist item are shown.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			final String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;

			// Show the server status, current listeners,
			// peak listeners, max listeners, and bitrate.
			final StringBuilder builder = new StringBuilder();
			// A non-zero streamStatus reads as online; the other lines are formatted from the
			// listener counts and the bitrate.
			builder.append(Audio448546.this.getString(result.streamStatus != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(lineSeparator);
			builder.append(Audio448546.this.getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners));
			builder.append(lineSeparator);
			builder.append(Audio448546.this.getString(R.string.metadata_peak_listeners, result.peakListeners));
			builder.append(lineSeparator);
			builder.append(Audio448546.this.getString(R.string.metadata_max_listeners, result.maxListeners));
			builder.append(lineSeparator);
			builder.append(Audio448546.this.getString(R.string.metadata_bitrate, result.bitrate));
			trackInfoShoutcast = builder.toString();
		}
		// Artist, album and year are always blank here, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Also drops a deferred start, so a menu created later does not begin spinning.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		// Start the animation later if the menu item is not there yet.
		startProgressWhenReady = (refreshMenuItem == null);
	}

	/**
	 * Builds the "listening to" text for an item.
	 * 
	 * @param item
	 *            The item to describe.
	 * 
	 * @return String The text to share.
	 */
	private String describeItem(AudioItem item) {
		// With a title, any of artist, album and year are added in brackets, joined by commas; for
		// example, "Song", artist "A", no album and "2001" give "Song (A, 2001)". A remote item
		// adds a space and its URI. With no title, the URI alone is used. The result is always
		// wrapped in the listening_to string.
		String trackDescription = "";
		if (item != null) {
			final String firstPart = item.title;

			if (firstPart != null && firstPart.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum  = (album  != null && album.length()  > 0);
				boolean hasYear   = (year   != null && year.length()   > 0);

				String secondPart = firstPart;
				if (hasArtist || hasAlbum || hasYear) {
					secondPart += " (";
					if (hasArtist) {
						secondPart += artist;
						if (hasAlbum) {
							secondPart += ", " + album;
						}
						if (hasYear) {
							secondPart += ", " + year;
						}
					}
					else if (hasAlbum) {
						secondPart += album;
						if (hasYear) {
							secondPart += ", " + year;
						}
					}
					else if (hasYear) {
						secondPart += year;
					}
					secondPart += ")";
				}

				String thirdPart = secondPart;
				if (item.isRemote()) {
					if (secondPart.length() > 0) {
						thirdPart += " ";
					}
					thirdPart += item.uri;
				}

				trackDescription = thirdPart;
			}
			else {
				String fileUri = item.uri;
				if (fileUri != null && fileUri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}

		return Audio448546.this.getString(R.string.listening_to, trackDescription);
	}

	/**********************************************************************
	 * Overridden and implemented methods of the superclass.
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Completes a storage permission request started by checkStoragePermissionThenSave.
	 * pendingItemIndex holds the playlist position of the chosen item.
	 * Both pending values are reset after every request, including codes handed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				// Other request codes go to the superclass, but the pending values are still reset
				// below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Reset the pending request code and item index.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The pending code and position are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them from the fields. When the permission is already held,
	 * the ringtone is set at once and the fields are reset; any other request code does nothing.
	 */
	private void checkStoragePermissionThenSave(int requestCode, int itemIndex) {
		pendingPermissionRequest =  requestCode;
		pendingItemIndex =  itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted. If it should be explained, then ask the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an OK/Cancel dialog.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button reuses the stored request code so the result
								// is routed to the same case.
								ActivityCompat.requestPermissions(Audio448546.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked; clear the pending request code and item index.
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dialog cancelled; clear the pending request code and item index.
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				};
				// Both buttons share one listener, which tells them apart by the which value;
				// dismissing the dialog by cancel also clears the pending request.
				showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, request the permission.
				// onRequestPermissionsResult() completes the operation.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already granted.
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE: {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_SET_NOTIFICATION: {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_SET_ALARM: {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Reset the pending request code and item index.
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The message is shown with OK and Cancel buttons that both report to listener; cancelListener
	 * handles dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * -1 means no request is pending. pendingItemIndex carries a playlist position.
	 */
	private int pendingItemIndex = -1;
	/**
	 * The three request codes have the same values as the context menu groups 1 to 3 that start
	 * them; 50 identifies the return from the write settings screen in onActivityResult.
	 */
	private int pendingPermissionRequest = -1;
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Below API level 23 (M) there is no runtime check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system screen for this package,
	 * and the flow continues in onActivityResult.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int itemIndex) {
		pendingPermissionRequest =  requestCode;
		pendingItemIndex =  itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Open the write settings permission screen.
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page of this app only.
								intent.setData(Uri.parse("package:com.mp3.master.kicau.burung.lengkap"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked; clear the pending request code and item index.
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;

							default:
								// Clear the pending request code and item index.
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dialog cancelled; clear the pending request code and item index.
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});

		// onActivityResult() continues once the settings screen returns.
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return, the permission is checked again; if granted and a request is still pending,
		// the storage check runs next, and if refused the request is dropped. The superclass sees
		// every result.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					// Continue with the request for storage permission.
					checkStoragePermissionThenSave(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else {
				// Permission not given; clear the pending request code and item index.
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE
		// counts as absent.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The id is a playlist position. The request goes on to SetRingtoneService only when external
	 * storage is mounted, the position holds an item, the item is not a live stream, and a
	 * ringtone request comes from a device with telephony; every other case ends in a toast naming
	 * the reason.
	 */
	private void setRingtone(int id, int type) {
		// Check external storage.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audio = null;
			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					audio = playlist.getItem(id);
				}
				if (audio != null) {
					if (audio.type.isLiveStream()) {
						// A live stream cannot be used as a ringtone.
						Toast.makeText(Audio448546.this,
								Audio448546.this.getString(R.string.unable_to_set_live_stream, Audio448546.this.getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!Audio448546.this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							// Ringtones are not set on devices without telephony.
							Toast.makeText(Audio448546.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio448546.this, SetRingtoneService.class);
							intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", audio);
							intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio448546.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio448546.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio448546.this,
					Audio448546.this.getString(R.string.unable_to_set_no_external_storage, Audio448546.this.getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneName;
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event": "Audio" lowercased plus the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448546_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// The metadata lookup is cancelled first so it cannot report back to a destroyed activity.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingItem = null;

		// Do not hold on to the service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio448546_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds even when only binding was started, since bindService has already been called.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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

		// Dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// Stops the blink; the connection callback starts it again after the next start.
		stopBlinking();
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three receivers, each only if not done already,
		// then shows the disconnected state until the connection callback refreshes it.
		super.onStart();

		// Update the preferred player type from the preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// The cache service is bound inside the same guard, so it is bound exactly when the audio
		// service binding starts.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to the audio service.
			final Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// Bind to the audio cache service.
			bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered with the local broadcast manager, so only broadcasts sent inside this
				// app arrive.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded, following the manager's stored status: EXPANDED
		// expands again, and SAVED loads the file if it is at most one day old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio448546_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448546_activity_title);
		
		// Inflate the view stub for the music controls.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			// Set up the view stub.
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);

			// Inflate the view stub.
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		// Initialize buttons
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain the recycler view; the fixed size setting lets it skip layout
		// passes when only row contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no label has been chosen yet, so the default label is used.
		if (Audio448546.this.listeningLabel == -1) {
			Audio448546.this.listeningLabel =
					ListeningLabels.getDefaultLabel(Audio448546.this);
		}

		// Restore the track info dialog.

		boolean showingTrackInfo = false;
		// The local showingTrackInfo also becomes true when a lookup was in progress, so the
		// playlist is not refreshed while track info is pending; the field keeps only the saved
		// value.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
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
				setTrackTitleText(statusText);
			}

			// Whether a playlist refresh was in progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Whether a refresh action is needed.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Whether the playlist is expandable.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play from the intent.
		Intent intent = this.getIntent();
		if (intent != null) {
			// A non-negative "AutoPlayTrack" extra is played once the service and the playlist are
			// both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// Initialize the playlist.
		if (Audio448546_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Determine whether the playlist is expandable from the track types.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio448546_track_types,
						R.array.Audio448546_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio448546_PlaylistManager.isExpanding(this)) {
				// Display a refresh animation.
				startRefreshAnimation();
			}
		}
		else {
			// Determine whether the playlist is expandable from the track types.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio448546_track_types,
					R.array.Audio448546_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, refreshing it if it is older than a day.
				// Do not refresh while track info is shown.
				long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Construct the playlist from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio448546/playlist_874716_671315_448546";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio448546_track_files,
						R.array.Audio448546_track_titles,
						R.array.Audio448546_track_descriptions,
						R.array.Audio448546_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// Initialize the volume control.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the advertising.
		AdLoader.loadContentAd(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation is read once, when the activity is created.
			this.displayRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the advertising.
		AdLoader.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Save the activity state.
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// The item is saved only while a lookup is pending, so onCreate can restart it.
		if (pendingItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the
		// fields keep their last values.
		if (showingTrackInfo) {
			View messageView = trackInfoView;
			if (messageView != null) {
				View scrollView = messageView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		// Whether a playlist refresh was in progress.
		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Whether a refresh action is needed.
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		// Whether the playlist is expandable.
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// The text shown as the track title.
		outBundle.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the item is always shown in the bar with the share icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh started before the menu
		// existed begins its animation here.
		if (needRefreshAction) {
			// Show the refresh button.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the animation for the refresh menu item if it was requested earlier.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			// Delete the refresh button.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat entries are taken from the stored preferences every time
		// the menu is shown.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleItem = shuffleSubmenu.findItem(checkedItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						checkedItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = repeatSubmenu.findItem(checkedItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message = null;
		boolean handled = false;
		switch (item.getItemId()) {
			// Only shows a toast; nothing is scrolled.
			case R.id.goto_current_track: {
				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent clearService = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(clearService);
				}
				handled = true;
				break;
			}
			// The scroll position is saved first so the refreshed list reopens at the same row.
			case R.id.refresh: {
				// Preserve the current scroll position.
				savePlaybackState();
				// Load the expanded playlist.
				loadExpandedPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle entries leave handled false, so the superclass also receives the
				// selection.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat entries act only when a playlist exists; otherwise the selection
				// falls through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String listeningTo = "";
				// While the service has a prepared track, its now-playing text and, for a remote
				// item, its URI are shared; otherwise the playlist's current item is described. If
				// nothing is found, the default listening label is used.
				if (audioService != null && audioService.isPrepared()) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
							!currentTrackTitle.equals(this.getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeItem(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ListeningLabels.getLabel(Audio448546.this, Audio448546.this.listeningLabel));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(share);
				handled = true;
			}
		}
		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context menu item's id is a playlist position and its group id chooses the action;
		// an id of -1 goes straight to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		String message = null;

		Intent intent = null;
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// Setting a sound needs write settings first and then storage permission; when
				// write settings is missing, onActivityResult continues the chain.
				if (canWriteSettings()) {
					checkStoragePermissionThenSave(PERMISSION_REQUEST_SET_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsThenSave(PERMISSION_REQUEST_SET_RINGTONE, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSave(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
				}
				else {
					requestWriteSettingsThenSave(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSave(PERMISSION_REQUEST_SET_ALARM, itemId);
				}
				else {
					requestWriteSettingsThenSave(PERMISSION_REQUEST_SET_ALARM, itemId);
				}
			}
			break;
		case 4:
			// Shares the describeItem text for the chosen row, or shows a toast when the row or
			// playlist is missing.
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						String listeningTo = describeItem(item1);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to, ListeningLabels.getLabel(Audio448546.this, Audio448546.this.listeningLabel));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					}
					else {
						message = Audio448546.this.getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Audio448546.this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					message = Audio448546.this.getString(R.string.error_no_playlist);
					Toast.makeText(Audio448546.this, message, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (this.playlist != null) {
				AudioItem item1 = this.playlist.getItem(itemId);
				if (item1 != null) {
					item1.type.isLiveStream();
					// Remember the item and show a progress dialog while its info is fetched.
					pendingItem = item1;
					// showDialog calls onPrepareDialog, which starts the metadata lookup for
					// pendingItem.
					showDialog(DIALOG_TRACK_METADATA_DOWNLOADING);
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				// Schedule the item to be played after it is downloaded.
				AudioItem item1 = this.playlist.getItem(itemId);
				if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
					// Separate request codes from IdGenerator keep the two PendingIntents apart;
					// PendingIntents whose Intents match and whose request codes are equal are
					// reused with their old extras.
					int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = Audio448546.this.playlist;
					String trackName = item1.title;

					// Construct a PendingIntent that makes the AudioService play
					// the selected track, loading the playlist if necessary.
					Intent serviceIntent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", null, 
							Audio448546.this, AudioService.class);
					serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", itemId);
					serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio448546_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty()) {
						serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", trackName);
					}
					// The service is handed a nested PendingIntent that loads the saved playlist
					// file, in case the playlist has to be loaded before the track index can be
					// used.
					Intent playlistIntent = Audio448546_PlaylistManager.createLoadIntent(
							Audio448546.this, "Audio448546_playlist.json");
					int flags = 0;
					serviceIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio448546.this, IdGenerator.next(), playlistIntent, flags));
					PendingIntent completionIntent = PendingIntent.getService(
							Audio448546.this, requestCode, serviceIntent, flags);
					if (completionIntent == null) {
						Toast.makeText(Audio448546.this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// Without the completion intent nothing is downloaded.
						return true;
					}

					// When the cache service is bound the download goes straight to it; otherwise
					// a DOWNLOAD intent with autoplay and the completion intent starts it.
					if (audioCacheService != null) {
						audioCacheService.download(item1.uri, false, true, completionIntent);
					} else {
						Intent intent2 = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, Audio448546.this.getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item1.uri);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", completionIntent);
						Audio448546.this.startService(intent2);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 19:
			if (this.playlist != null) {
				AudioItem item1 = this.playlist.getItem(itemId);
				if (item1 != null) {
					if (audioCacheService != null) {
						// Deletes the cached copy of the chosen row, through the bound service or
						// a DELETE intent.
						audioCacheService.deleteItem(item1.uri);
					}
					else {
						Intent intent2 = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", null, Audio448546.this.getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item1.uri);
						Audio448546.this.startService(intent2);
					}
				}
			}
			break;
		case 12:
			if (this.playlist != null) {
				AudioItem item1 = this.playlist.getItem(itemId);
				if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
					if (audioCacheService != null) {
						// Downloads without playing; live streams and items that cannot be cached
						// are skipped.
						audioCacheService.startDownload(item1.uri);
					}
					else {
						Intent intent2 = new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", null, Audio448546.this.getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", item1.uri);
						intent2.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
						Audio448546.this.startService(intent2);
					}
				}
			}
			break;
		case 13:
			if (this.playlist != null && audioCacheService != null) {
				AudioItem item1 = this.playlist.getItem(itemId);
				if (item1 != null) {
					// Cancelling works only while the cache service is bound.
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
		case 14:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && this.playlist != null) {
				boolean playlistIsCurrent = this.playlist.hasSameId(audioService.getPlaylist());
				// Pause and stop act only on the row that is the current item of the playlist the
				// service is playing.
				if (playlistIsCurrent && this.playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent intent2 = new Intent(audioService.getPauseAction(), null,
							Audio448546.this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 17:
			if (audioService != null && this.playlist != null) {
				boolean playlistIsCurrent = this.playlist.hasSameId(audioService.getPlaylist());
				if (playlistIsCurrent && this.playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final Intent intent2 = new Intent(audioService.getStopAction(), null,
							Audio448546.this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				boolean playlistIsCurrent = this.playlist.hasSameId(audioService.getPlaylist());
				// The current item is rewound in the player and in the cache; another row only has
				// its cached value reset to 0, and only while the cache service is bound.
				if (playlistIsCurrent && this.playlist.isCurrentIndex(itemId)) {
					// Rewind the current item.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					// Rewind another item of the playlist.
					audioCacheService.setItemValue(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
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
	protected Dialog onCreateDialog(int whichDialog) {
		// The track info view is inflated once here and kept in trackInfoView; closing the dialog
		// by OK or cancel clears showingTrackInfo.
		switch (whichDialog) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
			}
			case DIALOG_TRACK_METADATA_DOWNLOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling works only while a task runs: the task is cancelled, the pending item
				// is dropped, and the dialog is removed so the next showDialog creates a fresh
				// one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingItem = null;
							Audio448546.this.removeDialog(DIALOG_TRACK_METADATA_DOWNLOADING);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(whichDialog);
		}
	}

	@Override
	protected void onPrepareDialog(int whichDialog, Dialog dialog) {
		super.onPrepareDialog(whichDialog, dialog);
		switch (whichDialog) {
			case DIALOG_TRACK_METADATA_DOWNLOADING: {
				// Runs on every showDialog. Live streams use Downloader unless isNewHtml
				// rejects the URI, assets use AssetMetadataTask, and anything else uses FileMetadataTask.
				// Every path ends by posting the info dialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream URI is fetched only when isNewHtml accepts it; otherwise
						// empty stream info is shown at once.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							Downloader htmlTask = new Downloader(new Audio448546TrackInfoResultListener(this, item));
							pendingMetadataTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						pendingItem = item;
						Audio448546TrackInfoCallback processor = new Audio448546TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(processor);
							pendingMetadataTask = assetTask;
							try {
								AssetManager assetManager = getAssets();
								String filename = item.uri;
								String filePathInAssets = filename;
								// The folder is joined to the file name; for example, folder "f"
								// and file "x.mp3" give "f/x.mp3", and an empty folder leaves the
								// name as it is.
								String audioFolderName = playlist.folder;
								if ((audioFolderName != null) && (!"".equals(audioFolderName))) {
									filePathInAssets = audioFolderName + "/" + filename;
								}
								AssetFileDescriptor fileDescriptor = assetManager.openFd(filePathInAssets);
								assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								pendingMetadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio448546EmptyTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(processor);
							pendingMetadataTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, the progress dialog is removed in a post, after
					// showDialog has returned, and the failure is reported.
					if (handler != null) {
						handler.post(new Audio448546TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Each section is shown only when its field has text; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					View messageView = trackInfoView;

					// Title
					TextView textView = (TextView) messageView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = messageView.findViewById(R.id.artist_heading);
					View artistLine = messageView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) messageView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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

					// Album
					View albumHeading = messageView.findViewById(R.id.album_heading);
					View albumLine = messageView.findViewById(R.id.album_line);
					TextView albumText = (TextView) messageView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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

					// Year
					View yearHeading = messageView.findViewById(R.id.year_heading);
					View yearLine = messageView.findViewById(R.id.year_line);
					TextView yearText = (TextView) messageView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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

					// Shoutcast metadata
					View serverHeading = messageView.findViewById(R.id.shoutcast_heading);
					View serverLine = messageView.findViewById(R.id.shoutcast_line);
					TextView serverStateText = (TextView) messageView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (serverHeading != null) {
							serverHeading.setVisibility(View.VISIBLE);
						}
						if (serverLine != null) {
							serverLine.setVisibility(View.VISIBLE);
						}
						if (serverStateText != null) {
							serverStateText.setText(trackInfoShoutcast);
							serverStateText.setVisibility(View.VISIBLE);
						}
					} else {
						if (serverHeading != null) {
							serverHeading.setVisibility(View.GONE);
						}
						if (serverLine != null) {
							serverLine.setVisibility(View.GONE);
						}
						if (serverStateText != null) {
							serverStateText.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = messageView.findViewById(R.id.description_heading);
					View descriptionLine = messageView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) messageView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								Runnable scroll = new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								// The scroll is posted so it runs after the text has been laid out
								// and the scroll view knows its height.
								scrollView.post(scroll);
							}
						}
					} else {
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
				break;
			}
		}
	}

	/**
	 * The pending lookup is cleared at once; the posted runnable then removes the progress dialog,
	 * fills the fields, resets the scroll, marks the dialog as showing and opens it, in that
	 * order.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus result) {
		pendingMetadataTask = null;
		pendingItem = null;
		// Replace the progress dialog with the track info dialog.
		if (handler != null) {
			Runnable showTrackInfo = new Runnable() {
				@Override
				public void run() {
					Audio448546.this.removeDialog(DIALOG_TRACK_METADATA_DOWNLOADING);
					Audio448546.this.fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio448546.this.showDialog(DIALOG_TRACK_INFO);
					Audio448546.this.isNewHtml(item.uri);
				}
			};
			handler.post(showTrackInfo);
		}
	}

	// The track info helpers call these where showTrackInfo clears the pending lookup and resets
	// the dialog's scroll; the dialog needs no lock.
	void clearTrackInfoCallback() {
		pendingMetadataTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	void acquireTrackInfoDialogLock() {
	}

	/**
	 * A null or empty file name counts as missing, as does a disconnected cache service; otherwise
	 * the path comes from the service.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Replaced from the podcast preferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	int listeningLabel = -1;

	/**
	 * statusText is stored even when the view is missing, so the saved state and later checks
	 * still see the title.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		// Look the view up lazily; it is cleared in playTrack() and onStop().
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Updates the seek bar and the current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once playback stops or onStop sets seekBar to null.
			if (audioService != null) {
				if (seekBar != null) {
					int playbackPosition = audioService.getCurrentPosition();
					// Set the progress bar position.
					if (playbackPosition != -1) {
						seekBar.setProgress(playbackPosition);
						setCurrentTimeText(TimeFormatter.format(playbackPosition));
					} else {
						seekBar.setProgress(playbackPosition);
						setCurrentTimeText("0:00");
					}
					// Keep updating while playing.
					if (audioService.isPlaying() == true) {
						// Run again after 1 second.
						seekBar.postDelayed(progressUpdater, 1000); 
					}
				}
			}
		}
	};


	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}
	/**
	 * Displays the playback time of the player.
	 */
	private void setCurrentTimeText(String timeText) {
		// Lazy load currentTime.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The play button shows whenever playback is off or the service is on another playlist;
		// for example, playing=true with another playlist in the service still shows play. Exactly
		// one of the two buttons is visible.
		final boolean showPlay = ((!playing) || (!isPlayingThisPlaylist()));

		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * -1 takes the text color from the toolbar theme; if the theme attribute is missing,
	 * defaultTint keeps its earlier value. tintColor is a dimmed shade of defaultTint and is used
	 * only for the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				defaultTint = color;
			}
		}
		else {
			defaultTint = color;
		}
		tintColor = defaultTint;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(defaultTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background color of -1 leaves the controls' background as it is; the text color is
		// passed on, where -1 again means the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private int displayRotation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Start the player service.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				int track = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", track);
				intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While this playlist plays, the service moves to the previous track; otherwise only
			// the local playlist's index moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					// Refresh the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Same as previous, but advancing with the MANUAL reason.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Refresh the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggle the shuffle mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL is switched to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				// Set mode to Shuffle.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				// Set mode to Sequential.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String message = "";
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
				case OFF: {
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK: {
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS: {
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group ids used here match the cases in onContextItemSelected, and the position is
		// the item id; the ringtone entry appears only on devices with telephony.
		if ((playlist != null) && (playlist.isValidIndex(position)) ) {
			// Title and track info menu.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Set as ringtone menu.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			// Set as notification sound menu.
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			// Set as alarm sound menu.
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Share this song.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
