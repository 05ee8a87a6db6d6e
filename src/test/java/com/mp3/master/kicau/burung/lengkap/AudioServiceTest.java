/*
 * Exercises AudioService under Robolectric by calling onStartCommand directly with action intents,
 * idling the main looper, and then checking player state, the current playlist item and the local
 * broadcasts a receiver records. setUp registers three asset tracks with ShadowMediaPlayer, binds
 * the cache service component to a real AudioCacheService instance, takes the service through its
 * binder and gives it a three-item playlist. The end of a track is simulated by advancing the
 * looper clock by the 5000 ms duration. The sent helper reads the recorded broadcasts in arrival
 * order, so counts build up over a whole test.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    private static final String FOLDER = "Audio448568/playlist_874716_671315_448568";
    private static final String SCREEN = P + "Audio448568";
    private static final int DURATION = 5000;

    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for the cache component now receives this instance's binder, so the
        // audio service and the tests share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (int i = 1; i <= 3; i++) {
            AssetFileDescriptor descriptor = app.getAssets().openFd(FOLDER + "/track" + i + ".wav");
            // Each asset gets a 5000 ms duration and no preparation delay, so a track prepares as
            // soon as the looper idles. Only the data source built from the descriptor is kept,
            // which is why the descriptor can be closed right after.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new MediaInfo(DURATION, 0));
            descriptor.close();
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A filter category lets intents that carry the default category still match, as the
        // PLAYLIST_LOADED test below relies on.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Runs work posted during onCreate before the test binds and sends commands.
        shadowOf(Looper.getMainLooper()).idle();
        // The instance under test is the one held by the binder's serviceReference, not the object
        // from the builder.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
        // addTracks takes four parallel arrays with one entry per track: file names, titles, an
        // array of nulls, and the source kind.
        playlist = new Playlist.PlaylistExpander(SCREEN, FOLDER)
                .addTracks(new String[] {"track1.wav", "track2.wav", "track3.wav"}, new String[] {"One", "Two", "Three"},
                        new String[3], new String[] {"asset", "asset", "asset"})
                .build();
        service.setPlaylist(playlist);
    }

    /**
     * Idling after the call delivers callbacks and LocalBroadcastManager broadcasts, which are
     * posted to the main looper, before any assertion reads them.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * Returns one entry per broadcast with the given action. A null extra yields empty strings, so
     * only the count matters; for example, after play(1) sent("TRACK_CHANGED", null) is a list of
     * one empty string.
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                values.add(extra != null ? intent.getStringExtra(P + "extra." + extra) : "");
            }
        }
        return values;
    }

    private void complete() {
        // Advancing the clock by exactly the track length lets the shadow player reach the end and
        // fire its completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playOfIndexOnePlaysThatItemAndTellsTheScreens() {
        play(1);

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The playlist's own index moves too, not just the service's current item.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        // Checked with contains because one play may send several state broadcasts.
        assertTrue(sent("STATE_CHANGED", "STATE").contains("Playing"));
    }

    @Test
    public void playingRunsInTheForegroundWithANotificationThatReopensTheScreen() {
        play(0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Reading the saved intent of the notification's content PendingIntent shows which screen
        // a tap would open.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        play(1);
        // Playing for 1000 ms first makes the saved position non-zero, so the equality below shows
        // a resume and not a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        command(service.getPauseAction());
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();

        // Playing the paused index again counts as a resume: the position stays and no second
        // TRACK_CHANGED is sent.
        play(1);

        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals(1, sent("TRACK_CHANGED", null).size());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);

        command(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(service.getPreviousAction());

        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionWithRepeatOffStopsAfterTheLastTrack() {
        // Index 2 is the last of three tracks, so with repeat off nothing follows it.
        play(2);

        complete();

        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void completionWithRepeatAllWrapsToTheFirstTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);

        complete();

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void completionWithRepeatOneTrackPlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);

        complete();

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Replaying the same track on completion counts as a new track change, giving two in
        // total.
        assertEquals(2, sent("TRACK_CHANGED", null).size());
    }

    @Test
    public void stopReleasesTheTrack() {
        play(1);

        command(service.getStopAction());

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // A stopped service reports -1 as its position once the track is released.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(sent("STATE_CHANGED", "STATE").contains("Stopped"));
    }

    @Test
    public void anUnplayableSourceGivesAnError() {
        // missing.wav is neither among the assets nor registered with the shadow player.
        playlist = new Playlist.PlaylistExpander(SCREEN, FOLDER)
                .addTracks(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[1], new String[] {"asset"})
                .build();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isStopped());
        assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
        // The error message includes the track title.
        assertTrue(sent("ERROR", "ERROR_MESSAGE").get(0).contains("Gone"));
    }

    @Test
    public void playForAnotherPlaylistPlaysItOnceItsManagerHasLoadedIt() {
        String prefix = P + "Audio448540.PlaylistManager.";
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", P + "Audio448540");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // The play intent names another playlist id, its manager's prefix and a PendingIntent that
        // starts that manager's LOAD action.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(prefix + "action.LOAD").setClassName(app, P + "Audio448540_PlaylistManager"), 0));
        send(intent);
        List<String> started = new ArrayList<>();
        // The service is expected to fire the load intent, which appears among the started
        // services.
        for (Intent startedIntent : shadowOf(app).getAllStartedServices()) {
            started.add(startedIntent.getAction());
        }
        assertTrue(started.contains(prefix + "action.LOAD"));

        Playlist loaded = new Playlist.PlaylistExpander(P + "Audio448540", FOLDER)
                .addTracks(new String[] {"track1.wav", "track2.wav", "track3.wav"}, new String[3], new String[3], new String[3])
                .build();
        // The loaded playlist is handed over through the static method, then the PLAYLIST_LOADED
        // broadcast with its id makes the service switch to it and play the index stored earlier.
        AudioService.onPlaylistLoaded(loaded);
        Intent loadedBroadcast = new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", loaded.id);
        LocalBroadcastManager.getInstance(app).sendBroadcast(loadedBroadcast);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aRemoteTrackWithACachedCopyPlaysTheCopy() throws Exception {
        String url = "http://localhost/tone.wav";
        String copy = File.createTempFile("tone", ".wav").getPath();
        // Media info is registered only for the local copy path below, and the item is marked
        // cached under its url.
        cache.cacheMap.setPath(url, copy);
        cache.setItemCached(url, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new MediaInfo(DURATION, 0));
        playlist = new Playlist.PlaylistExpander(SCREEN, FOLDER)
                .addTracks(new String[] {url}, new String[] {"Remote"}, new String[1], new String[] {"remote"})
                .build();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isPlaying());
        // Not streaming shows the cached file was used instead of the url.
        assertFalse(service.isStreaming());
    }

    @Test
    public void aFailingStreamIsRetriedTwiceBeforeTheError() {
        String url = "http://localhost/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every shadow player created, so the last one is the player in use after each
        // retry.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        playlist = new Playlist.PlaylistExpander(SCREEN, FOLDER)
                .addTracks(new String[] {url}, new String[] {"Live"}, new String[1], new String[] {"stream"})
                .build();
        service.setPlaylist(playlist);
        play(0);
        assertTrue(service.isStreaming());

        // The first two errors each leave the service playing with no error broadcast.
        for (int i = 0; i < 2; i++) {
            players.get(players.size() - 1).invokeErrorListener(1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isPlaying());
        }
        assertTrue(sent("ERROR", "ERROR_MESSAGE").isEmpty());
        // The third error ends the retries: the service stops and sends one error.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isStopped());
        assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
    }
}
