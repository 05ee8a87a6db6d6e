/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, choosing the work by intent action and reporting each outcome as a local broadcast.
 * Every status change is committed to SharedPreferences, so the static helpers can query progress
 * from any component without binding to the service. The static loadedPlaylist is the shared
 * hand-off: a successful load sets it, expansion reads and replaces it, and save writes it out.
 * Cancel intents are caught in onStartCommand on the main thread, where they flag the running
 * store or expander, which onHandleIntent then checks once its step returns.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448549_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from getActionPrefix during class initialisation, so
	 * all of them share the same prefix.
	 */
	static final String ACTION_LOAD_PLAYLIST = 
		getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST =
		getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST =
		getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";

	/**
	 * Name of the preferences file; PREF_STATUS holds the enum name of the latest PlaylistStatus.
	 */
	static final String STATUS_PREFS = 
		"com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getLoadedPlaylist by other classes in the process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate, which runs before any intent is handled; every send in this class depends
	 * on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio448549_PlaylistManager() {
		super("Audio448549_PlaylistManager");
	}

	// Convenience method for loading a playlist
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike a load intent
		// without the extra, which gets the one-day default.
		Intent intent = new Intent(Audio448549_PlaylistManager.ACTION_LOAD_PLAYLIST,
								   null, context, Audio448549_PlaylistManager.class);
		intent.putExtra(Audio448549_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio448549_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, load failure, staleness, a missing file or an I/O error, and
	 * leaves the reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load is
		// still running.
		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				long loadingAt = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled store returns without a status change; onHandleIntent then sees
				// isCancelled and reports CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return result;
				}

				// Allow a maximum age to be specified
				long age = loadingAt - playlistStore.timestamp;
				if (maxAgeMillis > 0 && 
					(age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
			Audio448549_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(Audio448549_PlaylistManager.PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
				statusPrefs.getString(Audio448549_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mp3.master.kicau.burung.lengkap.Audio448549.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save intents work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio448549_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING
	 * through broadcastError.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field; onDestroy skips cancelling the store while status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
				
			try {
				playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(Audio448549_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences statusPrefs = getSharedPreferences(
			Audio448549_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(Audio448549_PlaylistManager.PREF_STATUS, status.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio448549_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading here; isBusy below treats saving and expanding as busy, so
	 * EXPANDING satisfies both.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store being saved is left alone; a load store still pending or running is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Guard for a null intent, which IntentService can deliver.
		if (intent == null)
			return;

		String action = intent.getAction();
		if (Audio448549_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(Audio448549_PlaylistManager.EXTRA_FILENAME);
			// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(Audio448549_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
											  1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading because a cancel from onStartCommand can land while
			// loadPlaylist is running; any of the three flags counts.
			if (cancelled ||
				(playlistStore != null &&
				 playlistStore.isCancelled()) ||
				(playlistExpander != null &&
				 playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(Audio448549_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist == null)
					return;

				Intent broadcast = new Intent();
				broadcast.setAction(Audio448549_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getLoadedPlaylist get this
				// playlist.
				Audio448549_PlaylistManager.loadedPlaylist = playlist;
				broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_FILENAME, filename);
				broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (Audio448549_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works only on the statically held playlist; with none, it reports
			// ERROR_EXPANDING with no playlist id.
			Playlist playlist = Audio448549_PlaylistManager.loadedPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				playlistId = playlist.id;

				// Resource ids of the string arrays the playlist is expanded from
				int filesResId = intent.getIntExtra(Audio448549_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				// A missing extra defaults to 0, which is never a valid resource id, so callers
				// must pass all four array ids.
				int titlesResId = intent.getIntExtra(Audio448549_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio448549_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio448549_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				String expandedPlaylistFilename = intent.getStringExtra(Audio448549_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the empty check; if saving is requested, savePlaylist
				// then rejects it and reports ERROR_SAVING after EXPANDED.
				boolean saveAfterExpanding = 
					(!"".equals(expandedPlaylistFilename)) &&
					intent.getBooleanExtra(Audio448549_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();

					if (resources != null) {
						// Kept in the field so a cancel intent can stop addTracks while it runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id,
																		 playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
					
							// Metadata is copied from the loaded playlist; only the tracks come
							// from the resource arrays.
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.artwork = playlist.artwork;

							expandedPlaylist = playlistExpander.addTracks(files, 
																   titles, 
																   descriptions,
																   trackTypes)
								        .build();
						}
					}
				}

				// Checked after build because onStartCommand may cancel the expander mid-run, and
				// a cancel must win over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					// The order matters: AudioService is told first, then the static playlist is
					// replaced and broadcast, and only then saved, so the file holds the expanded
					// playlist and the saving status overwrites EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Audio448549_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio448549_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(Audio448549_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (Audio448549_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
			// Saves whatever loadedPlaylist holds now; if none is held, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(Audio448549_PlaylistManager.EXTRA_FILENAME);

			savePlaylist(Audio448549_PlaylistManager.loadedPlaylist, filename);

		} else if (Audio448549_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio448549_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which cancels any store or expander
				// still pending or running.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued by super, but onHandleIntent does nothing for that
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
}
