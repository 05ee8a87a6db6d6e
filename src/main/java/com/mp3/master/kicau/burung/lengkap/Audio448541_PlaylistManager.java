/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a field
 * and in private shared preferences, so the static is* helpers can read progress from other
 * components. Loaded or expanded playlists are kept in the static lastPlaylist. EXPAND uses it as
 * its input and SAVE writes it out, so both need a playlist to have been loaded, expanded or set
 * first. CANCEL is intercepted in onStartCommand on the main thread and flags the store and
 * expander the worker is using.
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

public class Audio448541_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy, on the main
	 * thread, mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistStore store;

	private volatile Playlist.PlaylistExpander builder;

	private volatile PlaylistStatus status;

	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing in this class clears it, so
	 * it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance and is shared with callers of getLastPlaylist and
	 * setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	private static final String PREFS_ID = "com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager";
	private static final String INTENT_PREFIX = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.action.";

	public Audio448541_PlaylistManager() {
		// Names the worker thread; UNKNOWN is only held in memory, while the preferences keep
		// whatever status was last written.
		super("Audio448541_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Passes a maximum age of 0, which loadPlaylist treats as no limit, so the one-day default
		// in onHandleIntent applies only to intents built without this extra.
		return new Intent(ACTION_PREFIX + "LOAD", null, context, Audio448541_PlaylistManager.class)
				.putExtra(INTENT_PREFIX + "FILENAME", filename)
				.putExtra(INTENT_PREFIX + "MAX_AGE_MILLISECS", (long) 0);

	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTimeMs = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// For example, with maxAgeMs of one day (86,400,000) and a file stamped two
					// days earlier, ageMs is 172,800,000 and the result is STALE; a future
					// timestamp gives a negative age, which is also STALE when a limit is set.
					long ageMs = currentTimeMs - store.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fNFE) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// setStatus always stores an enum name, so valueOf maps it back; the contains
				// check keeps UNKNOWN when nothing has been written yet.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mp3.master.kicau.burung.lengkap.Audio448541.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone so a write in progress is not marked cancelled;
		// the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_PREFIX + "FILENAME");
				// defaults to one day
				final long maxAgeMs = intent.getLongExtra(INTENT_PREFIX + "MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before success, so a playlist that loaded but was
				// cancelled meanwhile is reported as CANCELLED_LOADING and is neither stored in
				// lastPlaylist nor broadcast as loaded.
				if (cancelled || (store != null && store.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast is sent, so receivers that call
						// getLastPlaylist see this playlist.
						lastPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(INTENT_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when the file was stale, missing or unreadable; the status extra says
				// which.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_PREFIX + "STATUS", status.name());
				broadcastIntent.putExtra(INTENT_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the last loaded or expanded playlist; nothing in
				// the intent names the source.
				final Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				// fetch parameters from Intent
				final int filesResId = intent.getIntExtra(INTENT_PREFIX + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(INTENT_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(INTENT_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(INTENT_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(INTENT_PREFIX + "FILENAME");
				// A null filename passes this test because "".equals(null) is false, so with the
				// flag set savePlaylist still runs and ends in ERROR_SAVING; only an empty string
				// skips saving.
				final boolean saveAfterExpanding = (
						!"".equals(filename) &&
						intent.getBooleanExtra(INTENT_PREFIX + "SAVE_AFTER_EXPANDING", false)
					);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the old playlist's playback settings and metadata.
							builder.repeatMode = oldPlaylist.repeatMode;
							builder.description = oldPlaylist.description;
							builder.shuffleMode = oldPlaylist.shuffleMode;
							builder.category = oldPlaylist.category;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while build ran, and in
				// that case any result is dropped.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before lastPlaylist changes.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = newPlaylist;
						broadcastIntent.putExtra(INTENT_PREFIX + "PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens after EXPANDED is broadcast, so a save failure sends a
					// separate ERROR broadcast and leaves the status at ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(INTENT_PREFIX + "FILENAME");
				// Saves whatever lastPlaylist holds; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces the field, so a CANCEL arriving now marks this save's store.
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException; success returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a LOAD or EXPAND is still inside onHandleIntent; the intent is still
			// passed on and later ignored there.
			if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field goes into the extra, so callers set the error status before
		// calling this.
		broadcastIntent.putExtra(INTENT_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(INTENT_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// the status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last step any instance recorded,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
