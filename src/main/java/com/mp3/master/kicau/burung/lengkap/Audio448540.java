/*
 * An activity that lists audio tracks, plays them through a bound audio playback service and
 * tracks their download state through a bound audio cache service. On creation it either builds
 * the playlist at once from resource arrays or asks a playlist manager service to load or expand
 * it. The result comes back as a local broadcast, and PlaylistManagerReceiver then replaces the
 * playlist field, syncs it into the playback service and refreshes the list. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes all of it, so the service
 * fields are only live between those calls. The controls, the context menu and the options menu
 * all act on the shared playlist, audioService and cacheService fields.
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

import com.mp3.master.kicau.burung.lengkap.Playlist.RepeatMode;
import com.mp3.master.kicau.burung.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio448540 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.AudioListAdapterListener,
PlaylistAdapter.AudioListAdapterCallback {
private static boolean defaultEnabled = true;
/**
 * Static, so one reachability helper is shared by every instance of this activity.
 */
private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

@Override
protected boolean isParentReachable() {
	// Reachability is decided by the shared helper for this activity and the "material" key.
	return parentReachability.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	// -1 means no swatch: the toolbar color stays, and the controls are still recolored from
	// textColor.
	if (backgroundColor != -1) {
		toolbarColor = backgroundColor;

		// The controls bar is looked up on each call, and the null check covers a layout without
		// it.
		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		if (layout != null) {
			layout.setBackgroundColor(toolbarColor);
		}
	}
	// Runs even when backgroundColor is -1, so the icons and time labels follow textColor in every
	// case.
	applyThemeColors(textColor);
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio448540_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Audio";
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * The list shown in the RecyclerView. PlaylistManagerReceiver replaces it after a load or an
 * expansion, and playbackConnection may swap it for the service's own instance when the ids match,
 * so that both then change one object.
 */
private Playlist playlist;
protected RecyclerView recyclerView;
/**
 * Kept so that saveScrollPosition can read the first visible row and updatePlaylistView can scroll
 * back to it.
 */
protected LinearLayoutManager layoutManager;
/**
 * Non-null once a sync has been started. startCacheSync starts one only while this is null, and
 * onStop cancels it and sets it back to null, so each start runs at most one sync.
 */
private CacheSyncTask cacheSyncTask;

private MenuItem refreshItem;
/**
 * True when the refresh animation was asked for before the refresh menu item existed.
 * onCreateOptionsMenu reads it and starts the animation then, and it is also kept in the saved
 * instance state.
 */
private boolean startProgressWhenReady;
/**
 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist is
 * expandable.
 */
private boolean needRefreshAction;

//======================================================================

final class CacheSyncTask extends AsyncTask {
	/**
	 * Must be assigned before execute(), because doInBackground dereferences it without a null
	 * check. startCacheSync does this.
	 */
	Audio448540 owner;

	/**
	 * Runs in the background and brings the cache service's entries for this playlist in line with
	 * the files on storage and with the player's state. It returns a boxed boolean that is true
	 * when any entry changed, so onPostExecute redraws the list only then. It returns false
	 * without work when the playlist or the cache service is missing.
	 */
	@Override
	protected final Object doInBackground(Object[] unused) {
	boolean refresh = false;
	if (owner.playlist != null && owner.cacheService != null) {
		boolean storageAvailable = CacheSettings.isStorageAvailable();
		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

		// With a playback service the loop also starts queued downloads and corrects the playing
		// state. Without one, the else branch only reconciles pinned and downloaded entries.
		if (owner.audioService != null) {
			boolean isCurrentPlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
			// When the service plays another playlist, the empty item stands in as the current
			// file. The state fix at the end of the loop is skipped anyway, because
			// isCurrentPlaylist is false.
			AudioItem currentFile = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

			int count = owner.playlist.size();
			// The loop checks isCancelled on each pass, so the cancel that onStop issues ends it
			// early. Null items are skipped.
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem file = owner.playlist.getItem(i);
				if (file == null) continue;

				// Cache entries are keyed by the item's uri, not by the cached file name.
				String name = file.uri;
				boolean isCurrent = file.isSameAs(currentFile);

				if (owner.cacheService.containsItem(name)) {
					CacheItem item = owner.cacheService.getItem(name);
					// A pinned entry keeps its pin only while storage is available and its cached
					// file exists. A downloaded, unpinned entry is pinned under the same test and
					// otherwise reset to NONE.
					if (item.pinned) {
						// A pinned entry whose file is gone, or whose storage is unavailable,
						// loses its cached flag. Example: pinned, storage mounted, file missing
						// means setItemCached(name, false) and a redraw.
						boolean fileExists = (storageAvailable && owner.cachedFileExists(item.fileName));
						if (!fileExists) {
							owner.cacheService.setItemCached(name, false);
							refresh = true;
						}
					} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
						boolean fileExists = (storageAvailable && owner.cachedFileExists(item.fileName));
						// A DOWNLOADED entry is marked cached when its file is present and reset
						// to NONE when it is not. Either way the row is redrawn.
						if (fileExists) {
							owner.cacheService.setItemCached(name, true);
						} else {
							owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.NONE);
						}
						refresh = true;
					}

					// Queued items are downloaded now; items left playing but not current are stopped.
					CacheItem.CacheItemState cacheState = item.state;
					if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
						// Auto download skips items that are not cacheable and live streams, so
						// their QUEUED state stays as it is.
						if (file.isCacheable() && !file.type.isLiveStream()) {
							owner.cacheService.startDownload(file.uri);
						}
					} else if ((cacheState == CacheItem.CacheItemState.PLAYING ||
						cacheState == CacheItem.CacheItemState.STREAMING)
						&& (!isCurrentPlaylist || !isCurrent)) {
						// Any other item left in PLAYING or STREAMING is reset to STOPPED. This
						// covers both another playlist playing in the service and another row of
						// this list being current.
						owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.STOPPED);
						refresh = true;
					}
				}

				// If this is the current file of the service playlist, fix its state.
				if (isCurrentPlaylist && isCurrent) {
					// The current item is set from the service's live state. A service that is
					// neither playing nor paused, for example stopped, leaves the entry as the
					// earlier steps left it.
					if (owner.audioService.isPlaying()) {
						if (owner.audioService.isStreaming()) {
							owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.STREAMING);
						} else {
							owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.PLAYING);
						}
						refresh = true;
					} else if (owner.audioService.isPaused()) {
						owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.PAUSED);
						refresh = true;
					}
				}

			} // end for

		} else {
			int count = owner.playlist.size();
			// Without a playback service, no player state is known, so PLAYING and STREAMING
			// entries are left alone and no queued download is started.
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem file = owner.playlist.getItem(i);
				if (file == null) continue;

				String name = file.uri;
				if (owner.cacheService.containsItem(name)) {
					CacheItem item = owner.cacheService.getItem(name);
					if (item.pinned) {
						boolean fileExists = (storageAvailable && owner.cachedFileExists(item.fileName));
						if (!fileExists) {
							owner.cacheService.setItemCached(name, false);
							refresh = true;
						}
					} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
						boolean fileExists = (storageAvailable && owner.cachedFileExists(item.fileName));
						if (fileExists) {
							owner.cacheService.setItemCached(name, true);
						} else {
							owner.cacheService.setItemStatus(name, CacheItem.CacheItemState.NONE);
						}
						refresh = true;
					}
				}
			}
		}

	}

	return refresh;
	}

	@Override
	protected final void onPostExecute(Object result) {
	// doInBackground returns a boxed boolean on every path, so the cast and the unboxing below get
	// a Boolean.
	Boolean refresh = (Boolean) result;
	// A cancelled task never redraws. Both the RecyclerView and its adapter may still be missing
	// at this point.
	if (isCancelled() == false && refresh && owner.recyclerView != null) {
		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	}

	@Override
	protected final void onCancelled() {
	}
} // end class CacheSyncTask

//======================================================================

private CacheRequestTask cacheRequestTask;

private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
	// The binder carries the service as a reference that is read once here. Its result is used
	// without a null check.
	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	cacheBound = true;
	// Both cache calls finish before startCacheSync, so the sync works on whichever cache
	// selectCache has made current.
	cacheService.mergeCache("audio_cache.dat");
	cacheService.selectCache("Audio448540_cache.dat");
	// Also called from updatePlaylistView. Whichever of connection and playlist arrives second
	// actually starts the sync.
	startCacheSync();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	// Only the flag and the request task are cleared. cacheService keeps its value.
	cacheBound = false;
	cacheRequestTask = null;
	}
};

/**
 * Runs the cache sync once per start, as soon as both the cache service and the list are there.
 */
private void startCacheSync() {
	// Example: if the cache service connects before the playlist arrives, this call does nothing.
	// The later updatePlaylistView call then finds both set and starts the task.
	if (cacheService != null && playlist != null && cacheSyncTask == null) {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = Audio448540.this;
		cacheSyncTask.execute();
	}
}

/**
 * False for a null or empty name or with no cache service. Otherwise it checks whether a file
 * exists at the path the service gives for the name.
 */
private boolean cachedFileExists(String fileName) {
	return cacheService != null && fileName != null && fileName.length() > 0
		&& new File(cacheService.getCachedFilePath(fileName)).exists();
}

//======================================================================

volatile String lastBadHtml;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

//======================================================================

/** Determines which context menu actions are offered. */
private boolean showRingtone = true;
/**
 * showShare controls the Share entry of a row's context menu, and showShareItem controls the share
 * action in the options menu.
 */
private boolean showNotification = true;
private boolean showAlarm = true;
private boolean showShare = true;
private boolean showShareItem = true;

/**
 * Stays -1 until onCreate loads the default label. It picks the fallback "listening to" label for
 * shared text.
 */
private int labelIndex = -1;
/**
 * The last text passed to setTrackTitle. Several places compare it with R.string.no_track to
 * decide whether the title may be overwritten.
 */
private String statusText;
/**
 * One Toast is reused, so a new message replaces the one on screen instead of waiting behind it.
 */
private Toast toast = null;

/**
 * Empty or null text shows nothing. The toast is created lazily with placeholder text and filled
 * before each show.
 */
private void showToast(String text) {
	if (text != null && text.length() > 0) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
}

private int toolbarColor;
/**
 * The starting value stays until applyThemeColors runs at the end of onCreate.
 */
private int activeColor = -536870913;
private int inactiveColor = -536870913;

/**
 * With -1, the active color comes from the toolbar theme's text color. Any other value is used as
 * given. The inactive color is a dimmed form of the active one and falls back to the active color
 * when the theme attribute is 0. Play, pause, prev, next and the times get the active color, and
 * the shuffle and repeat indicators get the inactive one until their update methods recolor them.
 */
private void applyThemeColors(int color) {
	if (color == -1) {
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
	} else {
		activeColor = color;
	}

	inactiveColor = activeColor;
	// Looked up again because the first lookup only happens in the -1 branch.
	int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	if (theme != 0) {
		inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeColor);
	}

	ImageView play = (ImageView) findViewById(R.id.play);
	if (play != null) {
		play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pause = (ImageView) findViewById(R.id.pause);
	if (pause != null) {
		pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView title = (TextView) findViewById(R.id.track_title);
	if (title != null) {
		title.setTextColor(activeColor);
	}
	TextView time = (TextView) findViewById(R.id.time_current);
	if (time != null) {
		time.setTextColor(activeColor);
	}
	ImageView prev = (ImageView) findViewById(R.id.prev);
	if (prev != null) {
		prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView next = (ImageView) findViewById(R.id.next);
	if (next != null) {
		next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
	if (shuffle != null) {
		shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeat != null) {
		repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	TextView total = (TextView) findViewById(R.id.time_total);
	if (total != null) {
		total.setTextColor(activeColor);
	}
}


//======================================================================

// Audio service

private AudioService audioService;
/**
 * True only between onServiceConnected and onServiceDisconnected or onStop. bindRequested covers
 * the time between bindService and the callback, so onStart and playTrack do not bind twice.
 */
private boolean serviceBound = false;
private boolean bindRequested = false;
private boolean cacheBound;
private AudioCacheService cacheService;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
private LocalBroadcastManager localBroadcast;
/**
 * Replaced by the stored preference in each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

/**
 * The checks run in order: external storage mounted, playlist present, index valid with an item,
 * item not a live stream, and either telephony or a type other than ringtone. The first check that
 * fails shows its own long toast. Only when all pass is SetRingtoneService started with the item,
 * the playlist folder and the type. getTypeName throws for types other than the three
 * RingtoneManager constants.
 */
private void startSetRingtoneService(int index, int type) {
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
			if (item != null) {
				if (item.type.isLiveStream() == false) {
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						String text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					String text = getString(R.string.unable_to_set_live_stream, getTypeName(type));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				String text = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.error_no_playlist);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}

	} else {
		String text = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}

/**
 * The stored preference wins over the playlist and the service. An unknown stored name makes
 * valueOf throw. The fallbacks run only when getSharedPreferences returns null, which leaves mode
 * null.
 */
private ShuffleMode getShuffleMode() {
	ShuffleMode mode = null;
	SharedPreferences prefs = getPlayerPrefs();
	if (prefs != null) {
		String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
		mode = ShuffleMode.valueOf(modeName);
	}

	if (mode == null) {
		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return ShuffleMode.SEQUENTIAL;
		}
	}

	return mode;
}

/**
 * The mode goes to the activity's playlist and to the service's playlist. Choosing SHUFFLE
 * reshuffles each list once: the service list is skipped when it is the same object, so it is not
 * shuffled twice. The mode is then written with commit, a synchronous write, so an immediate
 * getShuffleMode sees it. The toast appears only for non-empty text, and the options menu passes
 * null to stay silent.
 */
private void setShuffleMode(ShuffleMode mode, String text) {
	if (playlist != null) {
		playlist.shuffleMode = mode;
		if (mode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	Playlist servicePlaylist =
		(audioService != null ? audioService.getPlaylist() : null);
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = mode;
		if (mode == ShuffleMode.SHUFFLE) {
			// With no activity playlist the service list is always shuffled here. With the same
			// instance it was already shuffled above.
			if (playlist != null ? servicePlaylist.isSameInstance(playlist) == false : true) {
				servicePlaylist.shuffle();
			}
		}
	}

	updateShuffleIcon(mode);

	SharedPreferences prefs = getPlayerPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
	}

	if (text != null && text.length() > 0) {
		showToast(text);
	}
}

/**
 * The same lookup as getShuffleMode, for the "REPEAT_MODE" key, with OFF as the last fallback.
 */
private RepeatMode getRepeatMode() {
	RepeatMode mode = null;
	SharedPreferences prefs = getPlayerPrefs();
	if (prefs != null) {
		String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
		mode = RepeatMode.valueOf(modeName);
	}

	if (mode == null) {
		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		} else {
			return RepeatMode.OFF;
		}
	}

	return mode;
}

/**
 * The service takes the mode through its setter and the activity playlist through its field. The
 * mode is then shown and committed to the same preferences file as the shuffle mode.
 */
private void setRepeatMode(RepeatMode mode, String text) {
	if (audioService != null) {
		audioService.setRepeatMode(mode);
	}

	if (playlist != null) {
		playlist.repeatMode = mode;
	}

	updateRepeatIcon(mode);

	SharedPreferences prefs = getPlayerPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}

	if (text != null && text.length() > 0) {
		showToast(text);
	}
}

/**
 * SHUFFLE keeps the current drawable and uses the active color. SEQUENTIAL resets the drawable and
 * keeps the inactive color. Any other value resets and dims the icon and returns early.
 */
private void updateShuffleIcon(ShuffleMode mode) {
	ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffle != null) {
		int color = inactiveColor;
		switch (mode) {
		case SHUFFLE:
			color = activeColor;
			break;
		case SEQUENTIAL:
			shuffle.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_shuffle_black_24dp));
			break;
		default:
			shuffle.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}

/**
 * OFF uses the plain repeat icon in the inactive color, and ONE_TRACK uses the repeat-one icon in
 * the active color. For ALL_TRACKS the colorPrimary filter set first is replaced by the
 * active-color filter at the end, so the icon ends up in the active color.
 */
private void updateRepeatIcon(RepeatMode mode) {
	ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeat != null) {
		int color = inactiveColor;
		switch (mode) {
		case OFF:
			repeat.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_repeat_black_24dp));
			break;
		case ONE_TRACK:
			color = activeColor;
			repeat.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_repeat_one_black_24dp));
			break;
		case ALL_TRACKS:
			repeat.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
			color = activeColor;
			break;
		default:
			repeat.setImageDrawable(getResources().
				getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}

/**
 * On API 23 and later, writing system sound settings needs the user's grant, checked with
 * Settings.System.canWrite. Earlier versions always allow it.
 */
private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	} else {
		return true;
	}
}

/**
 * Both buttons share one click handler, which tells them apart by the button id it receives.
 */
private void showPermissionDialog(String message,
	DialogInterface.OnClickListener handler,
	DialogInterface.OnCancelListener cancelHandler) {
	new AlertDialog.Builder(this).
		setMessage(message).
		setPositiveButton(android.R.string.ok, handler).
		setNegativeButton(android.R.string.cancel, handler).
		setOnCancelListener(cancelHandler).
		create().show();
}

/**
 * The request code is 1, 2 or 3 for ringtone, notification or alarm, and the track index is a
 * playlist position. Both are -1 when no request is pending. They carry the request across the
 * settings screen and the permission dialog until onActivityResult or onRequestPermissionsResult
 * finishes it.
 */
private int pendingRequestCode = -1;
private int pendingTrackIndex = -1;

/**
 * The positive button opens the system write-settings screen for this package with request code
 * 50, and onActivityResult picks it up there. Negative, cancel or any other button clears the
 * pending request.
 */
private void requestWriteSettings(int requestCode, int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;

	String message = getString(R.string.write_settings_permission_request);
	DialogInterface.OnClickListener handler =
	new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int id) {
		switch (id) {
		case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:com.mp3.master.kicau.burung.lengkap"));
			startActivityForResult(intent, 50);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			break;

		default:
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			break;
		}
		}
	};

	DialogInterface.OnCancelListener cancelHandler = 
	new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}
	};

	showPermissionDialog(message, handler, cancelHandler);
}

/**
 * Second step, storage permission. If it is already granted, the sound is set at once by request
 * code. Otherwise the request code doubles as the permission request code. Example: a ringtone for
 * track 4 calls requestSetSound(1, 4), which stores 1 and 4 and requests permission with code 1. A
 * grant then reaches onRequestPermissionsResult case 1, which calls startSetRingtoneService(4,
 * TYPE_RINGTONE).
 */
private void requestSetSound(int requestCode, int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;

	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		PackageManager.PERMISSION_GRANTED) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Explain first; the permission is requested when the user agrees.
			String message = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener handler =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					// Uses the stored pendingRequestCode, which holds the requestCode set on
					// entry.
					ActivityCompat.requestPermissions(Audio448540.this, 
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						pendingRequestCode);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			};

			DialogInterface.OnCancelListener cancelHandler = 
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			};

			showPermissionDialog(message, handler, cancelHandler);

		} else {
			// No explanation needed; request the permission.
			ActivityCompat.requestPermissions(this, new String[] { 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
		}

	} else {

		// Permission has already been granted
		switch (requestCode) {
		// These codes match context menu groups 1 to 3. Any other code sets nothing but is still
		// cleared below.
		case 1:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, 
	int[] grantResults) {

	// A denied request or an empty result array does nothing. The pending request is cleared for
	// every code, including those passed to the superclass.
	switch (requestCode) {
	case 1:
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0 && 
			grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;

	case 2:
		if (grantResults.length > 0 && 
			grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;

	case 3:
		if (grantResults.length > 0 && 
			grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		}
		break;

	default:
		// Pass it to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// 50 is the code that requestWriteSettings uses. If settings can now be written and a request
	// is pending, the flow goes on to the storage permission step. Otherwise the pending request
	// is dropped.
	if (requestCode == 50) {
		if (canWriteSettings()) {
			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				requestSetSound(pendingRequestCode, pendingTrackIndex);
			}
		} else {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

private ServiceConnection playbackConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
	// The binder carries the service as a reference that is read once here.
	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	serviceBound = true;
	updateControls();

	// If this playlist is paused in the service, the time label starts blinking again, because
	// onStop stopped the blink.
	if (audioService != null && isPlayingPlaylist()
		&& audioService.getState() == AudioService.PlaybackState.Paused) {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Bind the activity playlist to the service playlist, or hand it to the service.
	if (playlist != null && audioService != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		// A non-empty service playlist with the same id replaces the activity's list, so both
		// refer to one object and the adapter is pointed at it. A missing or empty service
		// playlist is replaced by the activity's list. A non-empty list with another id is left in
		// the service, and the activity keeps its own.
		if (servicePlaylist != null && servicePlaylist.size() != 0) {
			if (playlist.hasSameId(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				// The adapter may still be null if updatePlaylistView has not run yet.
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

		// An explicit track from the launch intent takes precedence over playing the first track.
		// Both flags are consumed, so the autoplay happens once. With no playlist yet,
		// updatePlaylistView handles autoplay later.
		if (autoPlayTrack >= 0) {
			playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			playTrack(0);
			autoPlayFirst = false;
		}
	}

	updateShuffleIcon(getShuffleMode());
	updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	serviceBound = false;
	}
};

//======================================================================

private DialogInterface.OnCancelListener downloadCancelListener = 
new DialogInterface.OnCancelListener() {
	// Cancelling the progress dialog cancels the running lookup and removes the dialog. With no
	// task running, nothing happens.
	@Override
	public final void onCancel(DialogInterface dialog) {
	if (pendingTask != null) {
		pendingTask.cancel(true);
		pendingTask = null;
		pendingItem = null;
		removeDialog(GETTING_TRACK_INFO_ID);
	}
	}
};

/**
 * The lookup task and the item of the track-info request now running. pendingItem is saved in the
 * instance state, so a recreated activity shows the progress dialog again and restarts the lookup.
 */
ItemTask pendingTask;
AudioItem pendingItem;

/**
 * The view is looked up once and cached. The null check covers a layout without it.
 */
private void setCurrentTime(String text) {
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}

private void setTotalTime(String text) {
	if (totalTimeView == null) {
		totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(text);
	}
}

/**
 * Builds the title with whichever of album, artist and year exist, in that order and
 * comma-separated inside brackets. A remote item gets its uri appended. Example: title "A", no
 * album, artist "B", year "Y" gives "A (B, Y)". Without a title, only the uri is used. The result
 * is always wrapped in the listening_to string, with "" when nothing was found.
 */
private String describeTrack(AudioItem item) {
	String description = null;

	if (item != null) {
		String title = item.title;
		if (title != null && title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			description = title;
			if (hasAlbum || hasArtist || hasYear) {
				description += " (";
				if (hasAlbum) {
					description += album;
					if (hasArtist) {
						description += ", " + artist;
					}
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasArtist) {
					description += artist;
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasYear) {
					description += year;
				}
				description += ")";
			}

			// Also append the URL, if any.
			if (item.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}

		} else {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				description = item.uri;
			}
		}
	}

	return getString(R.string.listening_to, 
		description != null ? description : "");
}

/**
 * May be called from a lookup task's listener, so the dialog work is posted to the handler's
 * thread. The fields set here are what onPrepareDialog reads when showDialog prepares the dialog.
 * Artist, album and year are blanked, so only title, status and description rows show.
 */
void showTrackInfo(final AudioItem item, final StreamStatus info) {
	pendingTask = null;
	pendingItem = null;

	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
			removeDialog(GETTING_TRACK_INFO_ID);

			String stationDescription = "";
			// An info object that is StreamStatus.empty() by reference counts as no data.
			if (info != null && info != StreamStatus.empty()) {
				String s = System.getProperty("line.separator");
				// Example: item title "T" and song "S" give "T", two line separators, then "S". An
				// empty song title leaves the item title alone.
				trackTitle = (info.getSongTitle().length() > 0 ? item.title + s + s + info.getSongTitle() : item.title);
				
				// The status block lists online or offline, current and unique listeners, peak,
				// maximum and bitrate, each on its own line.
				stationDescription = 
				getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s + 
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s + 
				getString(R.string.metadata_peak_listeners, info.peakListeners) + s + 
				getString(R.string.metadata_max_listeners, info.maxListeners) + s + 
				getString(R.string.metadata_bitrate, info.bitrate);

			} else {
				trackTitle = item.title;
			}

			trackShoutcast = stationDescription;

			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackDescription = item.description;
			trackInfoScrollY = 0;

			showingTrackInfo = true;
			showDialog(TRACK_INFO_DIALOG_ID);

			isNewHtml(item.uri);
			}
		});
	}
}

/**
 * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
 * non-null uri counts as new. onPrepareDialog uses it to skip downloading status for a stream uri
 * equal to lastBadHtml.
 */
private boolean isNewHtml(String html) {
	return (html != null && html.equals(lastBadHtml) == false);
}

// Called by the track info helpers: the lookup is over, the dialog scroll starts at the top, and
// no lock is needed.
void clearTrackInfoCallback() {
	pendingTask = null;
	pendingItem = null;
}

/**
 * Resets the scroll, so the next preparation of the dialog scrolls its description to the top.
 */
void prepareTrackInfoDialog() {
	trackInfoScrollY = 0;
}

void acquireTrackInfoDialogLock() {
}

//======================================================================

private ImageButton playButton;
/**
 * Looked up lazily and kept, since both onCreate and updatePlayPauseButtons need them.
 */
private ImageButton pauseButton;

/**
 * The pause button shows only when enabled is true and this playlist is the one in the service.
 * Otherwise the play button shows. Example: enabled true while the service plays another playlist
 * still shows play.
 */
private void updatePlayPauseButtons(boolean enabled) {
	boolean playPauseEnabled = (enabled && isPlayingPlaylist());
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
		if (playPauseEnabled) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (playPauseEnabled) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}

public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	// Handles the playback service's local broadcasts. Every action is ignored while the service
	// holds a different playlist.
	String action = intent.getAction();

	// No need to handle updates for another playlist
	if (isPlayingPlaylist() == false) return;

	if ("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED".equals(action)) {
		String state = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.STATE");
		intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
		// The state extra must name a PlaybackState constant. A null or unknown name makes valueOf
		// throw.
		AudioService.PlaybackState playbackState = 
			AudioService.PlaybackState.valueOf(state);

		switch (playbackState) {
		case Preparing:
			if (audioService != null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons(true);
			showCurrentTime();
			if (seekBar != null) {
				seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			break;
		case Stopped:
			// Looked up again because onStop sets seekBar to null.
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (seekBar != null) {
				seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			updatePlayPauseButtons(false);
			showCurrentTime();
			// The title is cleared on stop unless it already shows the no-track text.
			if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
				setTrackTitle("");
			}
			break;
		case Playing:
			updateControls();
			updatePlayPauseButtons(true);
			showCurrentTime();
			break;
		case Paused:
			updatePlayPauseButtons(false);
			if (blinkTimer != null) {
				blinkTimer.start();
			}
			break;
		default:
			break;
		}

		// Every state change redraws the rows, so their play state follows the service.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
		// Skipped while seekBar is null, between onStop and the next updateControls.
		if (seekBar != null) {
			int position = intent.getIntExtra("com.mp3.master.kicau.burung.lengkap.extra.SEEK_POSITION", 0);
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.format(position));
		}

	} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

		String text = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.NOW_PLAYING_TEXT");
		// Empty text shows the no-track string. While stopped, other text is blanked unless the
		// title already shows no-track.
		if (text == null || text.length() == 0) {
			text = getString(R.string.no_track);
		} else if (audioService != null) {
			if (audioService.getState() == AudioService.PlaybackState.Stopped) {
				if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
					text = "";
				}
			}
		}
		setTrackTitle(text);

	} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

	} else if ("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR".equals(action)) {
		String message = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.extra.ERROR_MESSAGE");
		if (message != null) {
			setTrackTitle(message);
		}
	}
	} // end onReceive()
}

//======================================================================

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

	} else if ("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR".equals(action)) {

	}
	} // end onReceive()
}

// Hands the given playlist to the audio service, keeping the current track when it is the same list.
private void syncServicePlaylist(Playlist newPlaylist) {
	// When the service holds a different object with a different id, it returns without touching
	// the service. With the same id, it finds the service's current item in the new list: first by
	// the service list's current index when that index still points at the same item, else by item
	// equality, then by uri. Example: the service plays uri U at index 3, and the reloaded list
	// has U at index 5, so the new list gets current index 5. A service with no playlist is given
	// the new list directly.
	if (audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();
			// Callers set the playlist field to newPlaylist just before, so "same instance" means
			// the service already holds this list.
			if (servicePlaylist.isSameInstance(playlist) == false) {
				if (servicePlaylist.hasSameId(newPlaylist) == false) {
					return;
				}
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The new list takes the service's playback state, so its rows show the right state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}
}

public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

	String action = intent.getAction();
	// A saved playlist was read. It replaces the field, gets the stored repeat and shuffle modes,
	// is synced and shown, and is saved again.
	if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Computed before the playlist field is replaced, so it compares the service list with the
		// old playlist's id.
		boolean updateService = (audioService != null && 
			(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

		RepeatMode repeatMode = getRepeatMode();
		ShuffleMode shuffleMode = getShuffleMode();

		Playlist loadedPlaylist = Audio448540_PlaylistManager.getPlaylist();
		if (loadedPlaylist != null) {

			playlist = loadedPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;

			syncServicePlaylist(playlist);

			updatePlaylistView();
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			savePlaylist();

			if (updateService) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}

			updateControls();

			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
		}

	} else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// Nothing could be loaded, so the list is built again from the resource arrays.
		expandPlaylist();

	} else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// The same steps as after a load, without the save, because the expand request already
		// asked the manager to save after expanding. The refresh spinner stops here.
		boolean updateService = (audioService != null && 
			(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

		RepeatMode repeatMode = getRepeatMode();
		ShuffleMode shuffleMode = getShuffleMode();

		Playlist loadedPlaylist = Audio448540_PlaylistManager.getPlaylist();
		if (loadedPlaylist != null) {

			playlist = loadedPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;

			syncServicePlaylist(playlist);

			updatePlaylistView();
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

			if (updateService) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}
		}

		stopRefreshAnimation();

	} else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	} else if ("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.ERROR".equals(action)) {
		String statusName = intent.getStringExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS");
		if (statusName != null) {
			// An unknown status name makes valueOf throw. Only an expansion error stops the
			// refresh spinner.
			PlaylistStatus status = PlaylistStatus.valueOf(statusName);
			switch (status) {
			case ERROR_EXPANDING:
				stopRefreshAnimation();
				break;
			case ERROR_LOADING:
			case ERROR_SAVING:
			default:
				break;
			}
		}
	}
	} // end onReceive()
}

//======================================================================

private int autoPlayTrack = -1;
/**
 * autoPlayTrack holds the "AutoPlayTrack" launch extra, -1 for none, and autoPlayFirst asks for
 * track 0 instead. The first of playbackConnection and updatePlaylistView that finds both a
 * playlist and a service uses them and clears them.
 */
private boolean autoPlayFirst;
/**
 * Whether the playlist comes from the manager service rather than straight from resources. It
 * decides whether onStop saves and whether onRestart reloads, and it is kept in the instance
 * state.
 */
private boolean playlistExpandable;
private boolean retaining;

/**
 * Moves the playlist cursor and reads the item through the adapter, so recyclerView must already
 * exist. With no service or no item, nothing is sent. Otherwise the service gets the playlist and
 * a play intent with the track index. It is bound if no binding exists yet, and the controls
 * refresh at once when already bound.
 */
private void playTrack(int index) {
	if (playlist != null) {
		playlist.setCurrentIndex(index);
	}

	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = (adapter != null ? 
		adapter.getItem(index) : null);

	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(), 
				null, 
				this, audioService.getClass());
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that the next setTrackTitle looks up the title view again.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
}

private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;

private TextView titleView;

private static String getEventName() {
	// Gives "audio_event".
	return "Audio".toLowerCase() + "_event";
}

@Override
public void onClick(View view) {
	// Play sends the playlist's current index, or 0 without a playlist. Prev and next go through
	// the service when this playlist is the service's. Otherwise they only move the local cursor
	// and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	if (view == null) return;

	Intent intent;
	int id = view.getId();
	if (id == R.id.play) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;

			intent = new Intent(
				audioService.getPlayAction(), 
				null, 
				this, audioService.getClass());
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", 
				(playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}

	} else if (id == R.id.pause) {
		if (audioService != null) {
			intent = new Intent(
				audioService.getPauseAction(), 
				null, 
				this, audioService.getClass());
			startService(intent);
		}

	} else if (id == R.id.stop) {
		if (audioService != null) {
			intent = new Intent(
				audioService.getStopAction(), 
				null, 
				this, audioService.getClass());
			startService(intent);
		}

	} else if (id == R.id.prev) {
		// isPlayingPlaylist guarantees audioService is non-null here.
		if (isPlayingPlaylist()) {
			intent = new Intent(
				audioService.getPreviousAction(), 
				null, 
				this, audioService.getClass());
			startService(intent);

		} else if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else {
			String text = getString(R.string.error_no_playlist);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}

	} else if (id == R.id.next) {
		if (isPlayingPlaylist()) {
			intent = new Intent(
				audioService.getNextAction(), 
				null, 
				this, audioService.getClass());
			startService(intent);

		} else if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else {
			String text = getString(R.string.error_no_playlist);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}

	} else if (id == R.id.indicator_shuffle) {
		ShuffleMode mode = getShuffleMode();
		if (mode == ShuffleMode.SEQUENTIAL) {
			ShuffleMode nextMode = ShuffleMode.SHUFFLE;
			String text = getString(R.string.audio_shuffle_is_on);
			setShuffleMode(nextMode, text);
		} else {
			ShuffleMode nextMode = ShuffleMode.SEQUENTIAL;
			String text = getString(R.string.audio_shuffle_is_off);
			setShuffleMode(nextMode, text);
		}

	} else if (id == R.id.indicator_repeat) {
		RepeatMode mode = getRepeatMode();
		switch (mode) {
		case OFF:
			RepeatMode nextMode = RepeatMode.ONE_TRACK;
			String text = getString(R.string.repeating_current_song);
			setRepeatMode(nextMode, text);
			break;
		case ONE_TRACK:
			nextMode = RepeatMode.ALL_TRACKS;
			text = getString(R.string.repeating_all_songs);
			setRepeatMode(nextMode, text);
			break;
		case ALL_TRACKS:
			nextMode = RepeatMode.OFF;
			text = getString(R.string.repeat_is_off);
			setRepeatMode(nextMode, text);
			break;
		default:
			break;
		}
	}

}

@Override
protected void onStart() {
	// onCreate must have run first, since localBroadcast is used below without a check.
	// bindRequested keeps a second onStart before the connection callback from binding twice. Each
	// receiver is registered only while its field is null, and onStop clears the fields, so each
	// start registers once.
	super.onStart();

	playerType = PodcastPreferences.getPlayerType(this);

	if (serviceBound == false && bindRequested == false) {
		bindRequested = true;
		Intent intent = new Intent("com.mp3.master.kicau.burung.lengkap.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);
		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	// Guarded only by cacheBound, which becomes true in the connection callback.
	if (cacheBound == false) {
		bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	if (audioServiceReceiver == null) {
		IntentFilter audioServiceFilter = 
			new IntentFilter("com.mp3.master.kicau.burung.lengkap.broadcast.STATE_CHANGED");
		audioServiceFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.POSITION_CHANGED");
		audioServiceFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.TRACK_CHANGED");
		audioServiceFilter.addAction("com.mp3.master.kicau.burung.lengkap.broadcast.ERROR");
		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
	}

	if (setRingtoneReceiver == null) {
		IntentFilter setRingtoneFilter = 
			new IntentFilter("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET");
		setRingtoneFilter.addAction("com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR");
		setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null) {
			localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
	}

	if (playlistManagerReceiver == null) {
		IntentFilter playlistFilter = 
			new IntentFilter("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction("com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.ERROR");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
	}

	// Shows the stopped state until the connection callback calls this again with a service.
	updateControls();
}

@Override
protected void onStop() {
	// An expandable playlist is saved unless the manager is already saving. The cache sync is
	// cancelled, so the next start runs a fresh one. Then both services are unbound and all three
	// receivers unregistered.
	super.onStop();

	if (playlistExpandable && Audio448540_PlaylistManager.isSaving(this) == false) {
		savePlaylist();
	}

	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}

	// A binding still pending is undone as well as a completed one.
	if (serviceBound || bindRequested) {
		unbindService(playbackConnection);
		serviceBound = false;
		bindRequested = false;
	}
	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
	}

	if (audioServiceReceiver != null) {
		localBroadcast.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null) {
		localBroadcast.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if (playlistManagerReceiver != null) {
		localBroadcast.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	titleView = null;
	// Cleared so that late position broadcasts do nothing and updateControls looks the bar up
	// again.
	seekBar = null;

	stopRefreshAnimation();
	// The connection callback starts the blink again after the next start.
	showCurrentTime();
}

@Override
protected void onPause() {
	// Stores the first fully visible row and the playback position for updatePlaylistView to
	// restore.
	super.onPause();
	saveScrollPosition();
	retaining = false;
}

@Override
protected void onDestroy() {
	// A lookup still running is cancelled, so its listener does not post into a destroyed
	// activity.
	if (pendingTask != null) {
		pendingTask.cancel(true);
		pendingTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
}

//======================================================================

@Override
public boolean onContextItemSelected(MenuItem item) {
	// The group id selects the action and the item id is the track position, as
	// onCreateItemContextMenu adds them. Cases that break fall through to the final return true.
	int itemId = item.getItemId();
	if (itemId == -1) {
		return super.onContextItemSelected(item);
	}

	Intent intent = null;
	int id = item.getGroupId();

	switch (id) {
	case 1:
		// set the ringtone
		if (showRingtone) {
			if (canWriteSettings()) {
				// Write-settings permission first, then storage permission in requestSetSound. The
				// request code is the group id 1, 2 or 3.
				requestSetSound(1, itemId);
			} else {
				// Request the permission
				requestWriteSettings(1, itemId);
			}
			return true;
		}
		break;
	case 2:
		// set the notification sound
		if (showNotification) {
			if (canWriteSettings()) {
				requestSetSound(2, itemId);
			} else {
				// Request the permission
				requestWriteSettings(2, itemId);
			}
			return true;
		}
		break;
	case 3:
		// set the alarm sound
		if (showAlarm) {
			if (canWriteSettings()) {
				requestSetSound(3, itemId);
			} else {
				// Request the permission
				requestWriteSettings(3, itemId);
			}
			return true;
		}
		break;
	case 4:
		// share the track
		if (showShare) {
			String message = "";
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					// The share text falls back to the generic label when the description comes
					// back empty.
					message = describeTrack(trackItem);
					if (message.length() == 0) {
						String label = ListeningLabels.getLabel(this, labelIndex);
						message = getString(R.string.listening_to, label);
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
				} else {
					String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				String text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
				return true;
			}
		}
		break;
	case 6:
		// track info
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null) {
				trackItem.type.isLiveStream();
				// Only stores the item. onPrepareDialog for the progress dialog reads pendingItem
				// and starts the lookup.
				pendingItem = trackItem;
				showDialog(GETTING_TRACK_INFO_ID);
			}
		}
		break;
	case 11:
		// download, then play
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false) {
				// Download, then play. The play intent carries the track index, playlist id,
				// manager prefix, title and a nested PendingIntent that loads the saved playlist.
				// It goes to the cache service as a PendingIntent, or to the service start intent
				// when the cache service is not bound. A null PendingIntent shows an error toast
				// instead.
				int cacheRequestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String itemTitle = trackItem.title;

				Intent playIntent = new Intent(
					"com.mp3.master.kicau.burung.lengkap.audio.action.PLAY", 
					null, 
					this, AudioService.class);
				playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYER_TYPE", 0);

				if (currentPlaylist != null) {
					playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra(
					"com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_MANAGER_PREFIX", 
					Audio448540_PlaylistManager.getActionPrefix());

				if (itemTitle != null && !itemTitle.isEmpty()) {
					playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.TITLE", itemTitle);
				}

				Intent loadIntent = 
					Audio448540_PlaylistManager.createLoadIntent(this, "Audio448540_playlist.json");
				playIntent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.PLAYLIST_LOAD_INTENT", 
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent pendingIntent = PendingIntent.getService(
					this, 
					cacheRequestCode, 
					playIntent, 
					0);

				if (pendingIntent != null) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false, true, pendingIntent);
					} else {
						intent = new Intent(
							"com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", true);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				String text = getString(R.string.error_unable_to_start_audio_service);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				return true;
			}
		}
		break;
	case 12:
		// download only
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null && trackItem.isCacheable()) {
				if (trackItem.type.isLiveStream() == false) {
					if (cacheService != null) {
						cacheService.startDownload(trackItem.uri);
					} else {
						intent = new Intent(
							"com.mp3.master.kicau.burung.lengkap.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		// Returns true even when nothing was started, for example for a live stream.
		return true;

	case 13:
		// cancel a queued download
		if (playlist != null && cacheService != null) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null) {
				cacheService.cancelDownload(trackItem.uri);
				return true;
			}
		}
		break;
	case 14:
	case 15:
		playTrack(itemId);

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	case 16:
		// pause
		if (audioService != null && playlist != null) {
			// Pause, stop and rewind act only on the service's current track of this playlist.
			boolean isCurrentTrack = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
			if (isCurrentTrack) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getPauseAction(), 
					null, 
					this, audioService.getClass());
				startService(intent);
				return true;
			}
		}
		break;
	case 17:
		// stop
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
			if (isCurrentTrack) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getStopAction(), 
					null, 
					this, audioService.getClass());
				startService(intent);
				return true;
			}
		}
		break;
	case 18:
		// rewind to the start
		if (audioService != null && playlist != null) {
			boolean handled = false;
			boolean isCurrentTrack = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
			if (isCurrentTrack) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				// Rewind seeks the player to 0 and sets the cache value for the uri to 0. For a
				// row that is not current, only the cache value is reset.
				audioService.seekTo(0);

				if (cacheService != null) {
					cacheService.setItemValue(playlist.getUri(itemId), 0);
				}

				handled = true;

			} else if (cacheService != null) {
				cacheService.setItemValue(playlist.getUri(itemId), 0);
				handled = true;
			}

			// Returns true only when an adapter exists to redraw. Otherwise the break leads to the
			// final return true anyway.
			if (handled) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
		}
		break;
	case 19:
		// delete the cached file
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null) {
				if (cacheService != null) {
					cacheService.deleteItem(trackItem.uri);
				} else {
					intent = new Intent(
						"com.mp3.master.kicau.burung.lengkap.AudioCache.action.DELETE", 
						null, 
						getApplicationContext(), 
						AudioCacheService.class);
					intent.putExtra("com.mp3.master.kicau.burung.lengkap.extra.FROM_URI", trackItem.uri);
					startService(intent);
				}
				return true;
			}
		}
		break;
	default:
		return super.onContextItemSelected(item);
	}

	return true;
}

//======================================================================

boolean showingTrackInfo;
/**
 * The inflated content of the track info dialog. onCreateDialog sets it, and onPrepareDialog and
 * onSaveInstanceState read from it.
 */
private View trackInfoView;
/**
 * Scroll offset of the description, saved on rotation and restored by a posted scrollTo.
 */
int trackInfoScrollY;

/**
 * Filled by showTrackInfo and the lookup listeners, kept in the instance state and shown by
 * onPrepareDialog. An empty or null field hides its row.
 */
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;

/**
 * The track info helpers use these ids as bare literals, showDialog(2) and removeDialog(3). Changing a
 * constant means changing those too.
 */
private static final int TRACK_INFO_DIALOG_ID = 2;
private static final int GETTING_TRACK_INFO_ID = 3;

/**
 * The track info dialog clears showingTrackInfo on OK or cancel. The progress dialog is
 * indeterminate and cancels the lookup through downloadCancelListener.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	case TRACK_INFO_DIALOG_ID:
		LayoutInflater flater = LayoutInflater.from(this);
		trackInfoView = flater.inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this).
			setTitle(R.string.track_info_dialog_title).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
			showingTrackInfo = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
			}
		}).create();
		break;
	case GETTING_TRACK_INFO_ID:
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.getting_track_info));
		pd.setIndeterminate(true);
		pd.setOnCancelListener(downloadCancelListener);
		dialog = pd;
		break;
	default:
		dialog = super.onCreateDialog(id);
		break;
	}

	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	// For artist, album, year, status and description, the heading, divider and text are shown
	// only when the value is non-empty, and hidden otherwise. An empty title falls back to the
	// no-title string.
	super.onPrepareDialog(id, dialog);

	switch (id) {
	case TRACK_INFO_DIALOG_ID:
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackTitle != null && trackTitle.length() > 0 ? 
					trackTitle : 
					getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (artistView != null) {
					artistView.setText(trackArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (albumView != null) {
					albumView.setText(trackAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (yearView != null) {
					yearView.setText(trackYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (shoutcast != null) {
					shoutcast.setText(trackShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) 
				trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
					descriptionView.setText(trackDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new text is laid out. It reads
						// trackInfoScrollY when it runs.
						scrollView.post(new Runnable() { 
							@Override
							public final void run() { 
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}	
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		break;

	case GETTING_TRACK_INFO_ID:
		// Live streams are queried for shoutcast data; files and assets for their tags.
		final AudioItem item = pendingItem;
		if (item != null) {
			if (item.type.isLiveStream()) {
				// A stream uri equal to lastBadHtml shows the dialog with empty status instead of
				// downloading again.
				if (isNewHtml(item.uri)) {
					pendingItem = item;

					Downloader downloader = new Downloader(new Audio448540TrackInfoResultListener(this, item));
					pendingTask = downloader;
					downloader.execute(new String[] { item.uri });

				} else {
					showTrackInfo(item, StreamStatus.empty());
				}

			} else {
				pendingItem = item;
				Audio448540TrackInfoCallback listener = new Audio448540TrackInfoCallback(this, item);

				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist.folder;
						// Example: folder "a" and uri "b.mp3" open the asset "a/b.mp3". With no
						// folder, the uri is the asset path. If openFd throws, the lookup is
						// dropped and an empty-info runnable is posted.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio448540EmptyTrackInfoRunnable(this, item));
						}
					}

				} else {
					FileMetadataTask fileTask = new FileMetadataTask(listener);
					pendingTask = fileTask;
					fileTask.execute(new String[] { item.uri });
				}
			}

		} else {
			// With no pending item there is nothing to look up, so the progress dialog is removed
			// and a toast says so. The removal is posted rather than done inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Audio448540TrackInfoErrorRunnable(this));
			}
		}

		break;

	default:
		break;
	}
}

//======================================================================

private boolean hasTelephony() {
	// A missing TelephonyManager counts as telephony present, so the ringtone option stays.
	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private void startRefreshAnimation() {
	// With the refresh menu item there, its action view becomes the progress layout. Otherwise the
	// flag asks onCreateOptionsMenu to start it once the item exists.
	boolean startProgress = true;

	if (refreshItem != null) {
		MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		startProgress = false;
	}

	startProgressWhenReady = startProgress;
}

private void stopRefreshAnimation() {
	// Also clears the waiting flag, so a menu created later does not start the spinner.
	if (refreshItem != null) {
		MenuItemCompat.setActionView(refreshItem, (View) null);
	}
	startProgressWhenReady = false;
}

private boolean isPlayingPlaylist() {
	// Compares by playlist id, so a reloaded list with the same id still counts as the one
	// playing.
	return (audioService != null && playlist != null && 
		playlist.hasSameId(audioService.getPlaylist()));
}

private void expandPlaylist() {
	Intent expandIntent = new Intent(
		"com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.EXPAND", 
		null, 
		getApplicationContext(), 
		Audio448540_PlaylistManager.class);

	// An empty playlist carrying the name, id and current modes is given to the manager before the
	// service starts. The manager then fills it from the four resource arrays and saves it to the
	// named file. The result arrives as PLAYLIST_EXPANDED.
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.name = "Audio448540/playlist_874716_671315_448540";
	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();

	expander.id = getClass().getName();

	Audio448540_PlaylistManager.setPlaylist(expander.build());

	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID", 
		R.array.Audio448540_track_files);
	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID", 
		R.array.Audio448540_track_titles);
	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
		R.array.Audio448540_track_descriptions);
	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
		R.array.Audio448540_track_types);

	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", 
		"Audio448540_playlist.json");
	expandIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(expandIntent);

	startRefreshAnimation();
}

private void loadPlaylist(long maxAgeMillis) {
	// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when nothing new
	// enough is saved, which leads to expandPlaylist. A max age of 0 asks for a load regardless of
	// the saved file's age.
	Intent loadIntent = new Intent(
		"com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.LOAD", 
		null, 
		this, 
		Audio448540_PlaylistManager.class);
	loadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", 
		"Audio448540_playlist.json");
	loadIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(loadIntent);
}

// Save the position of the top element.
private void saveScrollPosition() {
	// Does nothing before onCreate has set the layout manager.
	if (layoutManager == null) return;

	// NO_POSITION means no row is fully visible, as with an empty list, and is saved as 0. These
	// preferences belong to this activity and are separate from getPlayerPrefs.
	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	if (index == RecyclerView.NO_POSITION) index = 0;

	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putInt("listIndex", index);

			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				// playbackState must be non-null, since name() is called on it.
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}
}

private void savePlaylist() {
	// The playlist is handed to the manager's static holder before the service starts, so the save
	// writes the list as it is now.
	Intent saveIntent = new Intent(
		"com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.SAVE", 
		null, 
		this, 
		Audio448540_PlaylistManager.class);
	saveIntent.putExtra("com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME", 
		"Audio448540_playlist.json");
	Audio448540_PlaylistManager.setPlaylist(playlist);
	startService(saveIntent);
}

private SharedPreferences getPlayerPrefs() {
	// One named preferences file holds the shuffle and repeat modes. It is separate from
	// getPreferences, which holds the scroll position.
	return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
}

private static final String AUDIO_ACTIVITY_PREFERENCES = "com.mp3.master.kicau.burung.lengkap.AudioActivity";

private void updateControls() {
	// Looked up on each call because onStop clears it. The bar is enabled only while this playlist
	// is the one in the service. The max is set from the duration, and a progress updater is
	// posted every 1000 ms while playing. The else branch resets everything to 0:00 with the
	// no-track title.
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is taken from the service only when no title view is cached, nothing
				// has been set yet, or the no-track text is showing.
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				seekBar.setProgress(0);
			}

			// User drags seek the player only while this playlist is active. The time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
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
			showCurrentTime();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

private boolean blinkVisible = false;

// Blinks the current time while playback is paused.
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { 
	// Each tick flips visibility, so the time label shows every other tick. showCurrentTime stops
	// it and makes the label visible.
	@Override
	public final void run() {
	if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	}
	}
});

/**
 * Created with the activity on the main thread, so posted work runs on that thread.
 */
private final Handler handler = new Handler();

private Runnable progressUpdater = new Runnable() {
	@Override
	public final void run() {
	if (audioService != null) {
		if (seekBar != null) {
			int currentPosition = audioService.getCurrentPosition();
			String positionText;
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				positionText = TimeFormatter.format(currentPosition);
			} else {
				seekBar.setProgress(currentPosition);
				positionText = "0:00";
			}
			setCurrentTime(positionText);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}
	}
};

private void showCurrentTime() {
	// Stopping the blink alone could leave the label invisible, so it is made visible here.
	if (blinkTimer != null && currentTimeView != null) {
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

private void setTrackTitle(String statusText) {
	// statusText is recorded even when no title view exists yet, so later checks and the saved
	// state see it.
	this.statusText = statusText;
	if (titleView == null) {
		titleView = (TextView) findViewById(R.id.track_title);
	}

	if (titleView != null) {
		titleView.setText(statusText);
	}
}

private String getTypeName(int type) {
	// Only the three RingtoneManager types have a name. Anything else throws
	// IllegalArgumentException.
	int id;
	switch (type) {
	case RingtoneManager.TYPE_ALARM:
		id = R.string.alarm_sound;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		id = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_RINGTONE:
		id = R.string.ringtone;
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(id);
}

@Override
public final void onItemClick(int position) {
	// A negative position is ignored. Other positions start playback at once.
	if (position < 0) return;
	playTrack(position);

	getEventName();
	getActivityTitleForAnalytics();
}

@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	// The group ids must match the cases in onContextItemSelected, and the position becomes the
	// item id. An invalid position adds nothing. The ringtone entry needs telephony, as
	// startSetRingtoneService does.
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtone && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotification) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarm) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShare) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must come first, since onStart registers receivers with it.
	localBroadcast = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio448540_activity_title);

	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	if (stub != null) {
		// The controls layout replaces the stub, and the view is hidden when inflation yields
		// nothing.
		stub.setLayoutResource(R.layout.music_controls);
		// View.NO_ID lets the inflated root keep the id from its own layout.
		stub.setInflatedId(View.NO_ID);
		View stubView = stub.inflate();
		if (stubView == null) {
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

	// Set up the track list
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// The layout must contain the RecyclerView, since later code calls getAdapter on it without
	// checking.
	recyclerView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (labelIndex == -1) {
		labelIndex = ListeningLabels.getDefaultLabel(this);
	}

	boolean isShowingTrackInfo = false;
	if (savedInstanceState != null) {
		isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = isShowingTrackInfo;

		// The keys must match the ones written in onSaveInstanceState.
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		if (pendingItem != null) {
			// A lookup in flight counts as showing track info, so the playlist load below uses max
			// age 0.
			isShowingTrackInfo = true;
		}

		trackTitle = savedInstanceState.getString("TrackInfoTitle");
		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackArtist = savedInstanceState.getString("TrackInfoArtist");
		trackYear = savedInstanceState.getString("TrackInfoYear");
		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			setTrackTitle(statusText);
		}

		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	Intent intent = getIntent();
	if (intent != null) {
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}

	autoPlayFirst = false;

	// If the manager is not busy loading, an expandable list is requested from it, and any other
	// list is built at once from the resource arrays and shown. If a load is running, its
	// broadcast will supply the list, and a fresh start only works out whether the list is
	// expandable.
	if (Audio448540_PlaylistManager.isLoading(this) == false) {
		playlistExpandable = Playlist.isExpandable(this, 
			R.array.Audio448540_track_types, 
			R.array.Audio448540_track_files);

		if (playlistExpandable) {
			needRefreshAction = true;
			// Reload immediately while track info is shown, otherwise accept a day-old playlist.
			loadPlaylist(showingTrackInfo || isShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
		} else {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.name = "Audio448540/playlist_874716_671315_448540";

			expander = expander.fromResources(this, 
				R.array.Audio448540_track_files, 
				R.array.Audio448540_track_titles, 
				R.array.Audio448540_track_descriptions, 
				R.array.Audio448540_track_types);

			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();

			expander.id = getClass().getName();

			playlist = expander.build();
			updatePlaylistView();
		}
	} else {
		if (savedInstanceState == null) {
			// Sets both flags from one check.
			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio448540_track_types, 
				R.array.Audio448540_track_files);
		}
		if (Audio448540_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
	}

	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdLoader.loadContentAd(this, layout);

	Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	if (d != null) {
	    displayRotation = d.getRotation();
	}

	// -1 takes the colors from the toolbar theme until a swatch arrives.
	applyThemeColors(-1);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

private int displayRotation = -1;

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
	retaining = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	// Each key must match what onCreate reads. The description's scroll offset is taken from the
	// live view only while the dialog is showing.
	super.onSaveInstanceState(savedInstanceState);

	if (pendingItem != null) {
		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	}
	savedInstanceState.putString("LastBad7Html", lastBadHtml);

	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	if (showingTrackInfo && trackInfoView != null) {
		View scrollFrame = trackInfoView.findViewById(R.id.scrollview);
		if (scrollFrame != null) {
			trackInfoScrollY = scrollFrame.getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}

	savedInstanceState.putString("TrackInfoTitle", trackTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackArtist);
	savedInstanceState.putString("TrackInfoYear", trackYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackDescription);

	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	savedInstanceState.putString("StatusText", statusText);
}

//======================================================================

@Override
protected void onRestart() {
	// Only for expandable lists. An EXPANDED status expands again, a SAVED status reloads with a
	// one-day max age, and any other status does nothing.
	super.onRestart();

	if (playlistExpandable) {
		AdLoader.reset();
		PlaylistStatus status = Audio448540_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();

		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
}

private void updatePlaylistView() {
	// Creates the adapter the first time and swaps its playlist afterwards. It then restores the
	// saved first row and starts the cache sync. Autoplay happens only when the service is
	// stopped, or paused on another playlist. Example: autoPlayTrack 2 with the service playing
	// another list plays nothing, and the request is dropped.
	if (recyclerView == null) return;

	PlaylistAdapter adapter;
	if (recyclerView.getAdapter() == null) {
		adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448540);
		recyclerView.setAdapter(adapter);
	} else {
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}
	startCacheSync();

	if (playlist != null && audioService != null) {
		boolean doPlay = false;
		if (autoPlayTrack >= 0) {
			boolean isPlayingPlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				doPlay = true;
			}
			if (doPlay) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;

		} else if (autoPlayFirst) {
			boolean isPlayingPlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				doPlay = true;
			}
			if (doPlay) {
				playTrack(0);
			}
		} else {
			// With neither autoplay request this returns early, which leaves autoPlayFirst
			// unchanged.
			return;
		}
		autoPlayFirst = false;
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	if (showShareItem) {
		MenuItem share = menu.findItem(R.id.share);
		if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}

	// If the user can refresh the track list, keep that option
	if (needRefreshAction) {
		refreshItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshAnimation();
		}
	} else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {

	// Check the current shuffle mode
	MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
	// Any shuffle mode other than SEQUENTIAL checks the "on" item. Repeat modes other than
	// ONE_TRACK and ALL_TRACKS check "off".
	if (shuffle != null) {
		SubMenu shuffleMenu = shuffle.getSubMenu();
		if (shuffleMenu != null) {
			ShuffleMode shuffleMode = getShuffleMode();
			MenuItem sub = shuffleMenu.findItem(
				shuffleMode == ShuffleMode.SEQUENTIAL ? 
				R.id.shuffle_mode_off : 
				R.id.shuffle_mode_on);
			if (sub != null) {
				sub.setChecked(true);
			}
		}
	}

	// Check the current repeat mode
	MenuItem repeat = menu.findItem(R.id.repeat_mode);
	if (repeat != null) {
		SubMenu repeatMenu = repeat.getSubMenu();
		if (repeatMenu != null) {
			RepeatMode repeatMode = getRepeatMode();
			int subId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK:
				subId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				subId = R.id.repeat_mode_all;
				break;
			default:
				break;
			}

			MenuItem sub = repeatMenu.findItem(subId);
			if (sub != null) {
				sub.setChecked(true);
			}
		}
	}

	return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Repeat items count as handled only with a playlist. Shuffle items set the mode but leave
	// handled false, so the superclass also gets them and its answer is returned.
	boolean handled = false;

	Intent intent;
	switch (item.getItemId()) {
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	case R.id.refresh:
		saveScrollPosition();
		expandPlaylist();

		getEventName();
		getActivityTitleForAnalytics();

		handled = true;
		break;
	case R.id.repeat_mode_all:
		RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
		if (playlist != null) {
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_off:
		repeatMode = RepeatMode.OFF;
		if (playlist != null) {
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		repeatMode = RepeatMode.ONE_TRACK;
		if (playlist != null) {
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;
	case R.id.share:
		// Share the playing item, else the selected item, else a generic message.
		String message = "";
		// Share text comes first from the service's now-playing text plus a remote item's uri.
		// Next it comes from the playlist's current item, and last from the generic label.
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && 
				nowPlaying.equals(getString(R.string.no_track)) == false) {
				message = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem currentFile = audioService.getCurrentItem();
			if (currentFile != null && currentFile.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += currentFile.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			String label = ListeningLabels.getLabel(this, labelIndex);
			message = getString(R.string.listening_to, label);
		}

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);

		handled = true;
		break;
	case R.id.shuffle_mode_off:
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		setShuffleMode(mode, null);
		handled = false;
		break;
	case R.id.shuffle_mode_on:
		mode = ShuffleMode.SHUFFLE;
		setShuffleMode(mode, null);
		handled = false;
		break;
	case R.id.stop:
		if (audioService != null) {
			intent = new Intent(
				audioService.getStopAction(), 
				null, 
				this, 
				audioService.getClass());
			startService(intent);
		}
		handled = true;
		break;
	default:
		break;
	}

	if (handled == false) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	return true;
}
}
