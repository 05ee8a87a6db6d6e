package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Results go out as local broadcasts, and the status is also written to shared preferences
 * so other components can poll it through readStatus(). Cancel requests bypass the queue in
 * onStartCommand().
 */
public class Audio448568_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mp3.master.kicau.burung.lengkap.Audio448568.PlaylistManager.";
	private static final String ACTION_CANCEL =	ACTION_PREFIX + "action.CANCEL";	// PlaylistStore & PlaylistExpander
	private static final String ACTION_EXPAND =	ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD =	ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =	ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";			// EXPAND, LOAD, SAVE
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * The prefix without its trailing dot, so the file is "...Audio448568.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Default/Sentinel values
	public static final int DEFAULT_DESCRIPTIONS_RES_ID = 0;
	public static final int DEFAULT_FILES_RES_ID = 0;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. It is used only when a
	 * LOAD intent carries no max-age extra.
	 */
	public static final int DEFAULT_MAX_PLAYLIST_AGE = (24 * 60 * 60 * 1000);
	public static final int DEFAULT_TITLES_RES_ID = 0;
	public static final int DEFAULT_TRACK_TYPES_RES_ID = 0;
	
	/**
	 * Static so the list outlives a single intent and a single service instance. EXPAND reads it,
	 * and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand() and onDestroy() write these on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistLoader;				// Loads and stores play list
	private volatile Playlist.PlaylistExpander playlistExpander;			// Expands play list
	
	
	public Audio448568_PlaylistManager() {
		super("Audio448568_PlaylistManager");
	}

	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio448568_PlaylistManager.ACTION_LOAD, null, context, Audio448568_PlaylistManager.class);
		intent.putExtra(Audio448568_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist().
		intent.putExtra(Audio448568_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);		// Load regardless of age
		return intent;
	}

	/** Loads play list from specified file. Should only call from within thread.
	 * 
	 * @param filename			Name of file to load play list from
	 * @param maxAgeMillisecs	Maximum age in milliseconds of playlist file - 0 == never stale
	 * @return A <code>Playlist</code> object with stored play list, or <code>null</code> if the 
	 * file could not be found, was stale, or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedList = null;
		playlistLoader = new Playlist.PlaylistStore();
		if(playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not added to the
				// playlist's age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(Audio448568_PlaylistManager.this, filename);		// Args = Context, Filename

				// On cancel no status is set here, so it stays as it was (LOADING from
				// onHandleIntent), and null is returned. A loader error sets ERROR_LOADING.
				if(!(playlistLoader.isCancelled()) && !(playlistLoader.isFailed())) {					// Check not cancelled or in error.
					final long playlistAge = currentTime - playlistLoader.timestamp;
					// Example with a one-day limit: a timestamp 90,000,000 ms old is stale. A
					// timestamp in the future (negative age) is stale too, but only when a limit
					// is given.
					if((maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {
						// Max age was given and playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist loaded and is fresh - retrieve it.
						loadedList = playlistLoader.toPlaylist(Audio448568_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedList);
					}
				} else if(playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedList;
	}
	
	
	/** Reads current status of playlist manager from shared preferences. 
	 * NB - By the time this methods returns the status may have changed again.
	 * 
	 * @param context  Context to read shared preferences from. eg "this"
	 * @return The current playlist Status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio448568_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(Audio448568_PlaylistManager.PREF_STATUS)) {
				final String statusStr = prefs.getString(Audio448568_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf() throws for a name that is not a PlaylistStatus constant. setStatus()
				// stores name(), so stored values match while the enum names stay the same.
				returnStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return returnStatus;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	@Override
	public void onCreate() {
		// Called on main thread
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Called on main thread
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the worker thread. Intents queued behind this one wait until it returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio448568_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day if the extra is absent. createLoadIntent() passes 0.
				final long maxPlaylistAge = intent.getLongExtra(Audio448568_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio448568_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE);
				if((filename != null) && !("".equals(filename))) {
					final Playlist loadedList = loadPlaylist(filename, maxPlaylistAge);

					// A CANCEL arriving through onStartCommand() can set any of these three flags
					// while loadPlaylist() runs.
					if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// Loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(loadedList != null) {
							// Play list file was loaded OK.
							if(loadedList != null) {
								final Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling
								// getCurrentPlaylist() see the new list.
								Audio448568_PlaylistManager.currentPlaylist = loadedList;
								loadIntent.putExtra(Audio448568_PlaylistManager.EXTRA_FILENAME, filename);
								loadIntent.putExtra(Audio448568_PlaylistManager.EXTRA_PLAYLIST_ID, loadedList.id);
								broadcastManager.sendBroadcast(loadIntent);
							}
						} else {
							// Play list was not loaded (not found, stale or in error)
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name (NOT_FOUND, STALE, ERROR_LOADING or LOADING) tells
							// receivers why nothing was loaded.
							loadIntent.putExtra(Audio448568_PlaylistManager.EXTRA_STATUS, status.name());
							loadIntent.putExtra(Audio448568_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// Expands the play list with the resources given in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedList = null;
				// Only the current static list is expanded. With none loaded, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				final Playlist listToExpand = Audio448568_PlaylistManager.currentPlaylist;
				if(listToExpand != null) {
					final String playlistID = listToExpand.id;
					
					final int filesResourceID = intent.getIntExtra(Audio448568_PlaylistManager.EXTRA_FILES_RES_ID, Audio448568_PlaylistManager.DEFAULT_FILES_RES_ID);
					final int titlesResourceID = intent.getIntExtra(Audio448568_PlaylistManager.EXTRA_TITLES_RES_ID, Audio448568_PlaylistManager.DEFAULT_TITLES_RES_ID);
					final int descriptionsResourceID = intent.getIntExtra(Audio448568_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audio448568_PlaylistManager.DEFAULT_DESCRIPTIONS_RES_ID);
					final int trackTypesResourceID = intent.getIntExtra(Audio448568_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, Audio448568_PlaylistManager.DEFAULT_TRACK_TYPES_RES_ID);

					final String filename = intent.getStringExtra(Audio448568_PlaylistManager.EXTRA_FILENAME);
					boolean save = false;
					// An empty filename disables saving. A null one passes this test, and
					// savePlaylist() then reports ERROR_SAVING.
					if(!("".equals(filename))) {
						save = intent.getBooleanExtra(Audio448568_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Also deal with situation where expanding was cancelled
					if(cancelled) {
						// A cancel that arrived before expansion started skips the expander
						// entirely.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
						return;
					} else if(listToExpand != null) {
						final Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
							if(playlistExpander != null) {
								final String[] filesArray = resources.getStringArray(filesResourceID);
								final String[] titlesArray = resources.getStringArray(titlesResourceID);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResourceID);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResourceID);
								// Keep the metadata of the original playlist
								playlistExpander.description = listToExpand.description;
								playlistExpander.category = listToExpand.category;
								playlistExpander.author = listToExpand.author;
								playlistExpander.artwork = listToExpand.artwork;
								// Arrays are passed in the order files, titles, descriptions,
								// track types.
								expandedList = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						// Cancelled - broadcast an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						// Not cancelled - broadcast the expanded list if we have one, and save it if asked to.
						if(expandedList != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedList);
							if(expandedList != null) {
								final Intent expandIntent = new Intent();
								expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current list is replaced before the broadcast and before any
								// save, so ACTION_SAVE later writes the expanded list.
								Audio448568_PlaylistManager.currentPlaylist = expandedList;
								expandIntent.putExtra(Audio448568_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
								broadcastManager.sendBroadcast(expandIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and SAVED or ERROR_SAVING.
							if(save) {
								savePlaylist(expandedList, filename);
							}
						} else {
							// Assume was not cancelled by user but there was an error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio448568_PlaylistManager.EXTRA_FILENAME);
				// A null current list or a null/empty filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(Audio448568_PlaylistManager.getCurrentPlaylist(), filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while onHandleIntent() is busy instead
		// of waiting in the queue.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Pass on to loader and expander where necessary.
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even if intents are still queued.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass. onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/** Checks if this class is currently expanding an existing play list. 
	 * 
	 * @param context  Context to retrieve shared preferences from.
	 * @return  <code>true</code> if play list manager is busy expanding play list, otherwise <code>false</code>. 
	 * */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio448568_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio448568_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio448568_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Every failure path (null playlist, null or empty filename, IOException) falls through to
	 * ERROR_SAVING plus an error broadcast carrying the filename. Success returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null) {
			if((filename != null) && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader lets a CANCEL through onStartCommand() reach this store.
				// onDestroy() leaves it alone while SAVING.
				playlistLoader = new Playlist.PlaylistStore(playlist);
				if(playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename); // Args:  Context, Filename
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/** Stores class status in a shared variable, and also attempts to store it in
	 * shared preferences.
	 * 
	 * @param newStatus  The new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field feeds broadcasts from this service, and the preference feeds readStatus()
		// callers.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(Audio448568_PlaylistManager.PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				prefsEditor.commit();
			}
		}	
	}
	
	
	/**Broadcasts an error describing the latest status of the playlist manager, with the 
	 * playlist ID and/or filename where these are known.
	 * 
	 * @param filename			Filename of playlist
	 * @param playlistID		ID of playlist
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(Audio448568_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus() before broadcastError().
		intent.putExtra(Audio448568_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(Audio448568_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(Audio448568_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
