/*
 * Plays the tracks behind the screens. Commands arrive as startService intents routed by action in
 * onStartCommand, while bound screens call the public getters and setters directly. A PLAY for a
 * playlist the service does not hold first sends that playlist's load PendingIntent and waits for
 * its manager's broadcast, taking the list from the static hook onPlaylistLoaded. Each track start
 * builds a fresh MediaPlayer, prepares it asynchronously and reaches Playing in onPrepared.
 * Completion, errors and next/previous all lead back to start or stop. Every state change is
 * mirrored into the shared playlist and broadcast locally.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and send
 * it commands as startService intents; it reports changes as local broadcasts and stays in the
 * foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial value and the state after stop or fail. Preparing lasts from
     * prepareAsync until onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mp3.master.kicau.burung.lengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.mp3.master.kicau.burung.lengkap.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mp3.master.kicau.burung.lengkap.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Read from the manager's PLAYLIST_LOADED broadcast, so it uses the manager's key rather than
     * this service's extra prefix.
     */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id means each startForeground call replaces the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Times a remote track is prepared again after an error before the error is reported.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Id of the playlist a PLAY intent asked its manager to load, and the list that manager loaded.
     * The managers call the static hooks on their worker threads, with or without a service.
     */
    private static volatile String awaitedPlaylistId;
    /**
     * Volatile because the hook writes it on a manager thread while PlaylistReceiver reads it on
     * the main thread.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Reset by the screens whenever they hand over a playlist or send a command.
     */
    public int retryCount;

    /**
     * Volatile so bound screens can read these through getters without a lock. Methods such as
     * play and start copy playlist into a local p, so one call works on one list even if
     * setPlaylist runs meanwhile.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile boolean prepared;
    /**
     * Fallback used only while no playlist is held; setRepeatMode writes both this and the
     * playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Kept across the wait for a playlist load, then used by PlaylistReceiver.
     */
    private int pendingIndex;
    private String pendingTitle;

    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver playlistReceiver;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A host without the cache service may connect with no binder; then there is no cache.
            cacheService = (service instanceof ServiceBinder) ? (AudioCacheService) ((ServiceBinder) service).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A list loaded for any other id, or while nothing is awaited, is ignored.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        String id = awaitedPlaylistId;
        if ((loaded != null) && (id != null) && id.equals(loaded.id)) {
            loadedPlaylist = loaded;
        }
    }

    /**
     * Gets the list that an EXPAND built. It reaches the service through setPlaylist from its
     * screen, so there is nothing to take here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Without flags this connects only while the cache service runs; it alone knows the copies.
        bindService(new Intent("com.mp3.master.kicau.burung.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(false);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending playlist receiver and clears the static hooks first, so a late
        // load broadcast finds nothing to act on.
        stopWaiting();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public PlaybackState getState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /**
     * The current track comes from the network, not from a local or cached copy.
     */
    public boolean isStreaming() { return streaming; }

    public boolean isPrepared() { return prepared; }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * A stopped service reports the no-track text even while currentItem still holds the last
     * track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if ((item == null) || (state == PlaybackState.Stopped)) {
            return getString(R.string.no_track);
        }
        return item.title;
    }

    /**
     * In ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position) {
        // A seek before onPrepared is ignored and sends no broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Only keeps the list; playback starts with a PLAY intent.
     */
    public void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }

    /**
     * The mode lives in the playlist, which screens and the service share.
     */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        // With a playlist held, the playlist's mode wins over the local fallback, even when it was
        // set elsewhere.
        return (p != null) ? p.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // Without a playlist, the mode reads as SEQUENTIAL.
        return (p != null) ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Off drops a PLAY intent still waiting for its playlist, as the screen has taken over.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            stopWaiting();
        }
    }

    /**
     * A PLAY intent naming another playlist than the one held (download then play) has that list
     * loaded by its manager first.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // A PLAY with no id, or with the id of the held list, plays from the held list directly;
        // holding "x" and being asked for "x" skips the load.
        if ((id != null) && ((p == null) || !id.equals(p.id))) {
            awaitPlaylist(intent, id, index);
        } else {
            play(index);
        }
    }

    private void awaitPlaylist(Intent intent, String id, int index) {
        // Any earlier wait is dropped first, so at most one receiver and one awaited id exist at a
        // time.
        stopWaiting();
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a PendingIntent to load the list, or the prefix of its manager's broadcasts, the
        // request fails at once with the requested title.
        if ((loadIntent == null) || (prefix == null)) {
            sendError(pendingTitle);
            return;
        }
        // The awaited id is set before the load is sent, so a load that finishes quickly on
        // another thread is not ignored by onPlaylistLoaded.
        awaitedPlaylistId = id;
        pendingIndex = index;
        // The success, not-loaded and error broadcasts of that manager all end the wait; only
        // success can start playback.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        broadcaster.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            sendError(pendingTitle);
        }
    }

    private void stopWaiting() {
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        awaitedPlaylistId = null;
        loadedPlaylist = null;
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = awaitedPlaylistId;
            Playlist loaded = loadedPlaylist;
            // A PLAYLIST_LOADED for another id leaves the wait in place. The loaded list was read
            // above, before stopWaiting clears it.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")) {
                if ((id == null) || !id.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                    return;
                }
                stopWaiting();
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(pendingIndex);
                    return;
                }
            } else {
                stopWaiting();
            }
            // Reached for failure broadcasts, and for a matching success whose list never arrived
            // through onPlaylistLoaded.
            sendError(pendingTitle);
        }
    }

    /**
     * Index -1 means the playlist's current track, or the first. The paused current track resumes.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (index == -1) {
            // A playlist whose current index is 3 plays track 3; with an invalid current index,
            // track 0 plays.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        if (!p.isValidIndex(index)) {
            return;
        }
        // Resuming needs the same index and the same track as the paused one; otherwise a new
        // player starts the track from the beginning.
        if ((state == PlaybackState.Paused) && (index == p.getCurrentIndex()) && AudioItem.areSame(p.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            start(index);
        }
    }

    private void start(int index) {
        Playlist p = playlist;
        // Each track gets a new MediaPlayer. The old one is released first, which also clears
        // prepared and streaming.
        releasePlayer();
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        currentItem = item;
        // TRACK_CHANGED goes out before preparing, so screens update even if the source then
        // fails.
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(p, item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
            return;
        }
        // Preparing is set only after prepareAsync has been accepted.
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An asset lies in the playlist's folder; a remote track plays from its cached copy if there
     * is one, otherwise from its URL; any other uri is a file path.
     */
    private void setDataSource(Playlist p, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Folder "birds" and uri "a.mp3" open the asset "birds/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = ((p.folder == null) || (p.folder.length() == 0)) ? item.uri : p.folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                // The AssetFileDescriptor overload exists only from Android N onward. Older
                // versions pass the file descriptor with its offset and length. The descriptor is
                // closed once setDataSource has taken it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } finally {
                descriptor.close();
            }
            return;
        }
        String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
        // streaming is true for a live stream or an uncached remote file, and false for a file
        // path. For assets it keeps the false value set by releasePlayer.
        streaming = item.isRemote() && (cachedPath == null);
        player.setDataSource((cachedPath != null) ? cachedPath : item.uri);
    }

    private String getCachedPath(String uri) {
        AudioCacheService cache = cacheService;
        // A copy counts only when it is marked cached and still exists on disk; otherwise the URL
        // is played over the network.
        if ((cache != null) && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback begins as soon as preparation ends; there is no separate start command.
        mp.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once it is playing, so the notification shows the
        // now-playing title.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The playlist's repeat mode and play order pick the next track; past the end with repeat off
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p != null) {
            // next moves the playlist's current index with COMPLETED as the reason; an invalid
            // index afterwards means nothing is left to play.
            p.next(Playlist.AdvanceReason.COMPLETED);
            if (p.isValidIndex(p.getCurrentIndex())) {
                start(p.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    /**
     * A remote track is tried again a few times, as networks fail for a while.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Playlist p = playlist;
        AudioItem item = currentItem;
        if ((p != null) && (item != null) && item.isRemote() && (retryCount < MAX_RETRIES)) {
            retryCount++;
            // The same index is started again with a new player; with MAX_RETRIES at 2, a remote
            // track is tried three times in all before fail reports it. retryCount is only ever
            // incremented here, so it counts across tracks until a screen resets it.
            start(p.getCurrentIndex());
        } else {
            fail(item);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Pause acts only while Playing; during Preparing it is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The service stops itself, though bound screens keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Next or previous track of the playlist's play order; with no track left playback stops.
     */
    private void move(boolean forward) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (forward) {
            p.next(Playlist.AdvanceReason.MANUAL);
        } else {
            p.previous();
        }
        // After next or previous, an invalid current index means the play order has run out.
        if (p.isValidIndex(p.getCurrentIndex())) {
            start(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A null item gives an empty title in the message.
        sendError((item != null) ? item.title : null);
    }

    private void sendError(String title) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, (title != null) ? title : ""));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // prepared is cleared first, so the getters stop calling into the player before it is
        // released.
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The screens and their adapters share the playlist, and show its state.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping it reopens the screen that owns the playlist; the playlist id is its class name.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        Playlist p = playlist;
        if ((p != null) && (p.id != null)) {
            Intent intent = new Intent().setClassName(this, p.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
