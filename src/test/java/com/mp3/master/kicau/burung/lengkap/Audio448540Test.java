/*
 * Exercises the Audio448540 playlist screen end to end under Robolectric. This covers opening it
 * through AppHost from the launcher, playback through AudioService, the options and per-row
 * context menus, track info dialogs, setting sounds, and the download cache. Playlists are either
 * expanded from resources on first open or written beforehand by store as the JSON file the
 * manager loads. Remote tracks and a stream's status page come from a local HttpServer whose
 * behaviour the volatile fields steer. Manager broadcasts are collected into heard, and the
 * process-wide cache maps are cleared around each test.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio448540Test {
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    /**
     * Manager broadcast actions start with this prefix. The receiver strips it, so heard holds
     * bare names such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = P + "Audio448540.PlaylistManager.broadcast.";

    /**
     * Every stored playlist carries this name, and assets are opened under it as a folder.
     */
    private static final String FOLDER = "Audio448540/playlist_874716_671315_448540";
    /**
     * Every non-status request is answered with this same array, and the handler tells it apart
     * from the status page by reference.
     */
    private static final byte[] TONE = "RIFF-a-short-tone".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * The server thread counts this down on each request, so a test can wait for one to arrive. It
     * is volatile because the test replaces it from its own thread.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * When set, track requests wait on this latch for up to ten seconds, keeping a download in
     * flight until the test counts it down. The status page never waits.
     */
    private volatile CountDownLatch hold;
    /**
     * When false, the status page is sent with code 404 and the same body; tracks always get 200.
     */
    private volatile boolean statusPage = true;
    /**
     * Counts the requests the server has seen, for any path.
     */
    private final AtomicInteger asked = new AtomicInteger();
    private HttpServer server;
    private Activity launcher;
    private Audio448540 screen;

    @Before
    public void setUp() {
        // Tasks run their background step at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the cache maps before the host starts keeps entries from an earlier test out of
        // this one.
        forgetEarlierRuns();
        launcher = AppHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    /** The cache maps the service keeps for the process outlive a test here: those of earlier runs go. */
    private static void forgetEarlierRuns() {
        AudioCacheService.putCacheMap("Audio448540_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        forgetEarlierRuns();
        // The server exists only in tests that called serve; stop(0) closes it without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves /7.html of a live stream and the remote tracks on 127.0.0.1; a track waits while "hold" is set. */
    private String serve() throws IOException {
        // Port 0 takes any free port; serve returns the base URL with the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            asked.incrementAndGet();
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Dawn Chorus</body></html>".getBytes(StandardCharsets.UTF_8) : TONE;
            try {
                // Only track requests are held. The ten-second bound ends the wait even if a test
                // never releases the latch.
                if (hold != null && !exchange.getRequestURI().getPath().equals("/7.html")) hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible once the response
                // has been sent.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", body == TONE ? "audio/wav" : "text/html");
            // Content length is the body's length. With statusPage off, the status page keeps its
            // body but gets a 404.
            exchange.sendResponseHeaders(body == TONE || statusPage ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores the playlist file the manager loads: each item is {type, uri, title, description}. */
    private void store(String[]... items) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] item : items) {
            list.put(new JSONObject().put("type", item[0]).put("uri", item[1]).put("title", item[2]).put("description", item[3]));
        }
        JSONObject playlist = new JSONObject().put("id", Audio448540.class.getName()).put("name", FOLDER).put("items", list);
        // A current timestamp keeps the stored file from counting as stale when the manager loads
        // it.
        JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist);
        // With this file present, opening the screen loads it rather than expanding the resource
        // tracks, as the first test shows.
        Files.write(app.getFileStreamPath("Audio448540_playlist.json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Audio448540 open() {
        // The field keeps the returned screen for the helpers below, and each later open replaces
        // it.
        return screen = (Audio448540) AppHost.open(launcher, app.getString(R.string.Audio448540_activity_title));
    }

    private List<String> titles() {
        RecyclerView list = screen.recyclerView;
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, so this lists the visible titles,
        // starting at the first shown row.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.pump();
    }

    /** Picks the row's context menu entry of this group, as a long press and a tap on it do. */
    private void choose(int position, int group) {
        // Creating the row's context menu directly gives the entries a long press would, without
        // showing a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // This line is reached only when the row offers no entry of that group.
        fail("no entry " + group + " for row " + position);
    }

    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private String dialogText(int id) {
        // Id 2 is the dialog the track info tests read and close.
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        // A hidden field gives null, so assertNull in the tests means the dialog hid that line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Taps OK on the track info. Android prepares a managed dialog each time it is shown, Robolectric's shadow only
     * a new one, so the old one goes.
     */
    private void closeInfo() {
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the dialog makes the next showDialog(2) build it afresh for the next track.
        screen.removeDialog(2);
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks a
        // new share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ActivityController<?> controller() {
        // The shadow keeps the controller that built the activity in a private field; reflection
        // fetches it so that the activity can be recreated.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    private String row(int position) {
        return ((TextView) screen.recyclerView.getChildAt(position).findViewById(R.id.description)).getText().toString();
    }

    /**
     * Recreates the screen as a rotation does. The host then shows again the managed dialogs that were open, which
     * Robolectric's activity shadow leaves out.
     */
    private void recreate() {
        List<Integer> open = new ArrayList<>();
        // Ids 2 and 3 are checked; those showing before recreation are shown again on the new
        // activity.
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(screen).getDialogById(id);
            if (dialog != null && dialog.isShowing()) open.add(id);
        }
        // recreate gives a new activity instance, so the field is replaced and the old one is not
        // used again.
        screen = (Audio448540) controller().recreate().get();
        for (int id : open) screen.showDialog(id);
        AppHost.pump();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksExpandedSavedThenLoaded() throws Exception {
        open();
        // With no saved file, the first open expands the three resource tracks and saves them.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("Kicau Burung 1", screen.getSupportActionBar().getTitle());

        File saved = app.getFileStreamPath("Audio448540_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming one title in the saved file shows whether the second open reads the file or the
        // resources.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
        heard.clear();
        open();
        assertEquals(Arrays.asList("Track 1", "Saved 2", "Track 3"), titles());
        assertEquals("PLAYLIST_LOADED", heard.get(0));

        // Up navigation starts MainActivity and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceAndTheControlsActOnIt() {
        open();
        // Row 1 is the second track; the click starts it through AudioService.
        screen.recyclerView.getChildAt(1).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // Each test track lasts AppHost.TRACK_MILLIS, shown here as 0:05 and used as the seek bar
        // maximum.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        // Advancing the main looper 2.5 s lets the progress updates run; 2500 ms reads as 0:02
        // because only whole seconds are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 3", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 2", text(R.id.track_title));
        // With fromUser true the change counts as the user's seek, moving the service to at least
        // 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        AppHost.pump();
        assertTrue(service.getCurrentPosition() >= 3000);

        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent reopens this screen.
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio448540.class.getName(), reopen.getComponent().getClassName());
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuWithToastsColoursAndPreferences() {
        open();
        // Modes are saved in the preferences named P + AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // An active indicator takes the play button's colour filter and loses it again when the
        // mode is turned off.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        // A second tap moves repeat from the one track to all tracks.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void goToCurrentSaysThereIsNoneAndRefreshSpinsUntilTheListIsExpandedAgain() {
        open();
        // Nothing has been played yet, so there is no current track.
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuBuilder menu = new MenuBuilder(screen);
        // Building the options menu gives a real refresh item whose action view the screen can
        // swap.
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // While the list is expanded again, the refresh item shows a progress bar; once the
        // EXPANDED broadcast is handled, the bar is removed.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AppHost.pump();
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheTrackText() {
        open();
        screen.recyclerView.getChildAt(0).performClick();
        AppHost.pump();
        option(R.id.share);
        // The options menu shares the playing track.
        assertEquals(app.getString(R.string.listening_to, "Track 1"), sharedText());

        // Context group 4 on row 2 shares that row's Track 3, although Track 1 is the one playing.
        choose(2, 4);
        assertEquals(app.getString(R.string.listening_to, "Track 3"), sharedText());
    }

    @Test
    public void trackInfoShowsTagsPlainInfoOrStreamStatusAndToastsWhenTheLookupIsLost() throws Exception {
        // The stream points at this server, which answers /7.html with the status page and
        // anything else with the tone.
        String base = serve();
        store(new String[] {"ASSET", "track1.wav", "Track 1", "Tone 300 Hz"}, new String[] {"ASSET", "track2.wav", "Track 2", "Tone 340 Hz"},
                new String[] {"STREAM", base + "/live", "Live", "Birds all day"});
        // Keying descriptors by offset lets the tags added here be found again when the screen
        // opens the same asset through its own descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor tagged = app.getAssets().openFd(FOLDER + "/track1.wav");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        // Only artist and year are tagged, so the album line stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();

        // Group 6 opens the row's track info.
        choose(0, 6);
        AppHost.pump();
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("Kicau", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        closeInfo();

        choose(1, 6);
        AppHost.pump();
        assertEquals("Track 2", dialogText(R.id.title_text));
        // Track 2 has no tags, so the dialog hides the artist line and shows the playlist
        // description.
        assertNull(dialogText(R.id.artist_text));
        assertEquals("Tone 340 Hz", dialogText(R.id.description_text));
        closeInfo();

        choose(2, 6);
        AppHost.pump();
        String s = System.getProperty("line.separator");
        // For a stream, the title gets a blank line and then the last field of the status page; 12
        // and 9 from the same page go into the listeners line.
        assertEquals("Live" + s + s + "Dawn Chorus", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        closeInfo();

        // The answer has reached the screen, which is recreated before it swaps the dialogs: the progress
        // dialog comes back with nothing to look up.
        choose(2, 6);
        while (screen.pendingItem != null) shadowOf(Looper.getMainLooper()).runOneTask();
        recreate();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundAsksForWriteSettingsThenStorageAndRefusesWhatTheCodeRefuses() throws Exception {
        // Without this mapping, the shadow MimeTypeMap has no wav type for the asset.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        store(new String[] {"ASSET", "track1.wav", "Track 1", "Tone 300 Hz"}, new String[] {"STREAM", "http://127.0.0.1:9/live", "Live", ""});
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings start out refused, so choosing a sound first sends the user to the system
        // settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked;
        // Other activities may have been started for a result; the loop skips them until it
        // reaches the one with request code 50.
        do {
            asked = shadowOf(screen).getNextStartedActivityForResult();
        } while (asked.requestCode != 50);
        Intent settings = asked.intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering the settings result with the op now allowed moves on to the storage
        // permission, requested with code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        // Once storage is granted, the asset becomes the default ringtone.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(1, 3);
        // Group 3 on the stream row is refused with a toast that names the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the asset row no longer offers group 1.
        assertFalse(groups(0).contains(1));
    }

    @Test
    public void remoteTracksAreDownloadedPlayedCancelledDeletedAndSyncedWithTheirRowsShowingTheCache() throws Exception {
        String base = serve();
        String a = base + "/a.wav";
        String b = base + "/b.wav";
        String c = base + "/c.wav";
        store(new String[] {"REMOTE", a, "Remote A", "Far"}, new String[] {"REMOTE", b, "Remote B", "Away"}, new String[] {"REMOTE", c, "Remote C", "Gone"});
        open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);
        // A remote row that is not cached offers groups 11 and 12.
        assertTrue(groups(0).containsAll(Arrays.asList(11, 12)));

        // Group 12 downloads row 0 to the cache path for its uri.
        choose(0, 12);
        AppHost.pump();
        assertTrue(new File(cache.getPath(a)).exists());
        // Group 11 plays row 1; the service holds its remote uri and reports it as not streaming.
        choose(1, 11);
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertEquals(b, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        String cached = app.getString(R.string.audio_list_row_cached);
        // Row 0's description now carries the cached label.
        assertEquals(app.getString(R.string.audio_list_row_description_and_cache, "Far", cached), row(0));

        // From here on, track requests block, and a fresh latch lets the test see the next one
        // arrive.
        hold = new CountDownLatch(1);
        requested = new CountDownLatch(1);
        choose(2, 12);
        Intent download = shadowOf(app).getNextStartedService();
        // The FileDownloader is built and started by hand with start id 1, because the shadow
        // application only records the start.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // The download's request has reached the server and is being held there.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Group 13 cancels row 2; its start intent reaches the same downloader as start id 2 while
        // the first request is still held.
        choose(2, 13);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The service is destroyed before the held response is released, and its worker thread is
        // then joined so that the download has ended before its state is checked.
        downloader.destroy();
        hold.countDown();
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        AppHost.pump();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(c).state);
        assertFalse(new File(cache.getPath(c)).exists());

        // Group 19 removes row 0's copy from both the cache and the disk.
        choose(0, 19);
        AppHost.pump();
        assertFalse(cache.isCached(a));
        assertFalse(new File(cache.getPath(a)).exists());

        // B's copy goes behind the cache's back; when the screen is opened again, the sync unpins it.
        assertEquals(app.getString(R.string.audio_list_row_description_and_cache, "Away", cached), row(1));
        assertTrue(new File(cache.getPath(b)).delete());
        open();
        assertFalse(cache.isCached(b));
        // B's row drops the cached label and again offers groups 11 and 12.
        assertEquals("Away", row(1));
        assertTrue(groups(1).containsAll(Arrays.asList(11, 12)));
    }

    @Test
    public void theLaunchExtraAutoPlayTrackPlaysThatTrack() {
        AppHost.launcherList(launcher).performItemClick(null, 0, 0);
        // The launcher's first entry starts this screen; AutoPlayTrack 2 is a zero-based position,
        // so the third track plays.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("AutoPlayTrack", 2);
        screen = (Audio448540) AppHost.launch(intent);
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getCurrentItem().title);
        assertEquals("Track 3", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheListPositionAndTheOpenTrackInfo() throws Exception {
        String[][] items = new String[30][];
        for (int i = 0; i < items.length; i++) {
            // Thirty rows reuse the three asset files in turn, while titles and descriptions count
            // from 1.
            items[i] = new String[] {"ASSET", "track" + (i % 3 + 1) + ".wav", "Track " + (i + 1), "Tone " + (i + 1)};
        }
        store(items);
        open();
        // Position 20 at the top is Track 21, since titles count from 1; the row is laid out once
        // the looper is idled.
        screen.layoutManager.scrollToPositionWithOffset(20, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 21", titles().get(0));
        // Child 0 is now the first visible row, so the info dialog opens for Track 21.
        choose(0, 6);
        AppHost.pump();

        recreate();
        // After recreation, the list is still scrolled to 20 and the info dialog shows the same
        // track.
        assertEquals(20, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertEquals("Track 21", dialogText(R.id.title_text));
        assertEquals("Tone 21", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusLookupFailedIsNotAskedAgain() throws Exception {
        // The status page answers 404, so the stream's lookup comes back empty.
        statusPage = false;
        store(new String[] {"STREAM", serve() + "/live", "Live", "Birds all day"});
        open();
        choose(0, 6);
        AppHost.pump();
        assertEquals("Live", dialogText(R.id.title_text));
        // With no status, the listeners line is hidden and the title has no song name.
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();

        choose(0, 6);
        AppHost.pump();
        // There was one request in total, so the second info for the same stream did not ask the
        // server again.
        assertEquals(1, asked.get());
        assertEquals("Live", dialogText(R.id.title_text));
    }

    @Test
    public void aSoundIsNotSetWithoutMountedStorage() {
        // Storage is removed while the permission and write settings are both granted, so missing
        // storage is the only reason left to refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        open();
        // Group 2 sets the notification sound, which is refused here with a toast.
        choose(0, 2);
        AppHost.pump();
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No default notification sound was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
