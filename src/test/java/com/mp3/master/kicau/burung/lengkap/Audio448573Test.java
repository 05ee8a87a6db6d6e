/*
 * Robolectric tests that drive the Audio448573 screen from end to end. They cover opening it from
 * the launcher, listing and playing its tracks through AudioService, keeping shuffle and repeat
 * settings, sharing, showing track info, setting sounds, downloading remote tracks through
 * AudioCacheService and FileDownloader, and restoring state after recreation. setUp starts a
 * loopback HTTP server that answers a status page at /7.html and a short audio body at every other
 * path, and an audio answer can be held back by a latch. The helpers write the playlist file the
 * screen loads, open the screen, and read its rows after a forced layout. They also work the
 * context menus and dialogs, and most steps then let the queued work finish before asserting.
 */
package com.mp3.master.kicau.burung.lengkap;

import static com.mp3.master.kicau.burung.lengkap.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class Audio448573Test {
    /**
     * Package prefix used to build the preference file name, the broadcast action and the extra
     * key that the tests read.
     */
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    /**
     * This is the launcher entry's text and also the title the action bar must show; pick() finds
     * the screen's position by this text in R.array.screen_titles.
     */
    private static final String TITLE = "Kicau Burung 9";
    /**
     * This is the asset folder that holds track1.wav, and it also serves as the playlist name
     * written by storePlaylist.
     */
    private static final String FOLDER = "Audio448573/playlist_874716_671315_448573";

    private Application app;
    private Activity launcher;
    private HttpServer server;
    /**
     * Set and cleared on the test thread but read on the server's handler thread, hence volatile;
     * while it is null, audio requests are answered at once.
     */
    private volatile CountDownLatch release;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background part inline on the calling thread, so the screen's
        // loads and lookups finish before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 makes the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets the HTML status page; any other path is answered as audio.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            try {
                // An audio request waits up to 10 seconds while a latch is set, which keeps a
                // download in flight long enough to be cancelled. The timeout stops a latch that
                // is never counted down from holding the handler for good, and status requests
                // never wait.
                if (!status && release != null) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then the body is still sent.
                Thread.currentThread().interrupt();
            }
            // The status body's fields are read, per the track info test, as 12 and 8 for the
            // current-listeners line, 20 peak, 100 max, 128 bitrate and Dawn Chorus as the song
            // shown under the stream title.
            byte[] body = (status ? "<html><body>12,1,20,100,8,128,Dawn Chorus</body></html>" : "RIFF-a-short-tone").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            // The exact body length is sent, so the client reads a fixed-length reply and not a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A fresh app process: screens left by earlier tests must not hear this test's broadcasts.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        launcher = AppHost.start();
        app = launcher.getApplication();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges; a handler still held by the latch ends
        // only when its own 10-second wait runs out.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Stores the screen's playlist file, fresh, with these items: type, uri, title. */
    private void storePlaylist(String... items) throws Exception {
        // The timestamp is the current time, so the screen treats the file as fresh; the last test
        // rewrites it to two days back. Every item gets the description "Served here", which rows
        // and info dialogs then show. Items come in triples, so a count that is not a multiple of
        // 3 fails with an index error.
        StringBuilder json = new StringBuilder("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\""
                + Audio448573.class.getName() + "\",\"name\":\"" + FOLDER + "\",\"items\":[");
        for (int i = 0; i < items.length; i += 3) {
            json.append(i > 0 ? "," : "").append("{\"type\":\"").append(items[i]).append("\",\"uri\":\"").append(items[i + 1])
                    .append("\",\"title\":\"").append(items[i + 2]).append("\",\"description\":\"Served here\"}");
        }
        // getFileStreamPath points into the app's private files directory, the same file the first
        // test reads back from the screen.
        Files.write(app.getFileStreamPath("Audio448573_playlist.json").toPath(), json.append("]}}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Audio448573 open() {
        return (Audio448573) AppHost.open(launcher, TITLE);
    }

    /** The intent the launcher starts for this screen. */
    private Intent pick() {
        // indexOf gives -1 if TITLE is absent from the array, which would click no valid row.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.screen_titles)).indexOf(TITLE);
        // The click makes the launcher start the screen; Robolectric records the intent rather
        // than launching it.
        AppHost.launcherList(launcher).performItemClick(null, position, position);
        // getNextStartedActivity removes the intent from the recorded queue, so each call sees a
        // new one.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the screen from the launcher, keeping hold of its lifecycle. */
    private ActivityController<Audio448573> openControlled() {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // returned so tests can later pause, stop, restart or recreate the same instance.
        ActivityController<Audio448573> controller = Robolectric.buildActivity(Audio448573.class, pick()).setup();
        AppHost.pump();
        return controller;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric does no real layout, so the list binds no rows until it is measured and laid
        // out; the fixed 480 by 800 area limits how many rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return AppHost.texts(list);
    }

    private static View row(Activity screen, int position) {
        // Called only for its layout side effect; findViewHolderForAdapterPosition returns null
        // for a row outside the laid-out area, so position must be on screen.
        rows(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry with this label; false when there is none. */
    private static boolean contextMenu(Activity screen, int position, int label, boolean pump) {
        row(screen, position).performLongClick();
        // Runs the posted work so the context menu dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their shown text against the label's string.
            if (screen.getString(label).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // With pump false only the main looper is idled, leaving the rest to the caller;
                // the download test uses this to run FileDownloader by hand.
                if (pump) AppHost.pump();
                else shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // Dismissed so a later getLatestAlertDialog lookup does not return this stale menu.
        menu.dismiss();
        return false;
    }

    private static void contextMenu(Activity screen, int position, int label) {
        // The label's text becomes the failure message, naming the missing entry.
        assertTrue(screen.getString(label), contextMenu(screen, position, label, true));
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        // Idling first lets a dialog that was just requested appear.
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The texts of the track info dialog, which then goes: a device prepares a managed dialog on every show,
     * Robolectric only when it creates one.
     */
    private static List<String> trackInfoTexts(Activity screen) {
        List<String> texts = dialogTexts();
        ShadowDialog.getLatestDialog().dismiss();
        // Id 2 is the track info dialog; without removing it, the next showDialog(2) would reuse
        // the dialog built for the earlier track.
        screen.removeDialog(2);
        return texts;
    }

    /** Grants the screen's last permission request the way the system answers it. */
    private static void grantPermissionRequest(Activity screen) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Builds the result intent in the shape Activity.dispatchRequestPermissionsResult reads.
        // The single result 0 is PackageManager.PERMISSION_GRANTED, so this fits requests for one
        // permission only.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0});
        // The dispatcher is not public, so it is called by reflection to run the screen's own
        // permission callback.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        AppHost.pump();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndLoadsTheSavedListAgain() throws Exception {
        Audio448573 screen = open();
        // With no saved file, the list comes from the screen's arrays: three tracks, each row
        // showing a title and a tone description.
        assertEquals(Arrays.asList("Track 1", "Tone 1260 Hz", "Track 2", "Tone 1300 Hz", "Track 3", "Tone 1340 Hz"), rows(screen));
        assertEquals(TITLE, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // The first load writes the list back, so the manager reports it as saved.
        assertEquals(PlaylistStatus.SAVED, Audio448573_PlaylistManager.readStatus(screen));

        // The second opening loads the saved file: a title changed there shows.
        File saved = screen.getFileStreamPath("Audio448573_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Changing a title in the saved file shows whether the next opening reads that file rather
        // than the arrays.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
        // Finishing lets the next open() build a new instance that loads again.
        screen.finish();
        assertTrue(rows(open()).contains("Saved 2"));

        // Up goes back to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
    @Test
    public void aTappedTrackPlaysThroughTheServiceWithItsControls() {
        Audio448573 screen = open();
        // Adapter position 1 is the second track, since each row adds two texts to rows().
        row(screen, 1).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        // The total time shown is the track length AppHost reports, formatted the way the screen
        // formats it.
        assertEquals(TimeFormatter.format(AppHost.TRACK_MILLIS), text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Advancing the clock 2.1 seconds lets the screen's timed progress updates run; progress
        // is in milliseconds, hence at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.next);
        assertEquals("Track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // Simulates a user drag to 4000 ms; fromUser true marks it as a seek, and the service
        // position must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppHost.pump();
        assertTrue(service.getCurrentPosition() >= 4000);

        // The notification reopens this screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio448573.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(service.isStopped());
        // Stopping resets the current-time text to zero.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() {
        Audio448573 screen = open();
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // An indicator that is off has a different tint from the play button, and one that is on
        // shares it.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat cycles off, one track, all tracks, off; the one-track state uses the repeat-one
        // drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The menu choice reaches the running service as well as the preferences.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class, false).getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.finish();
        // A new instance reads the kept settings: shuffle on from the menu and one-track repeat
        // from before.
        Audio448573 again = open();
        assertEquals(play.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackAndRefreshWithItsSpinner() {
        Audio448573 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Private field read by reflection to watch the spinner put in as the item's action view.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        AppHost.pump();
        // The spinner is removed once the refresh has finished and the list is saved again.
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio448573_PlaylistManager.readStatus(screen));
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        Audio448573 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing, the share text uses the default listening label.
        assertEquals(screen.getString(R.string.listening_to, ListeningLabels.getLabel(screen, ListeningLabels.getDefaultLabel(screen))),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 0).performClick();
        AppHost.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        // After row 0 plays, the share text names that track.
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu shares the long-pressed row, Track 3, even though Track 1 is the one
        // playing.
        contextMenu(screen, 2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
    @Test
    public void trackInfoShowsTagsTitlesStreamStatusAndFailure() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.wav");
        // Metadata is keyed by data source; mapping each descriptor to its offset gives the
        // screen's own opening of this asset the same key as the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        afd.close();
        Audio448573 screen = open();

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The first text is skipped; Track 1 has artist and year tags, so they appear between its
        // title and description.
        assertEquals(Arrays.asList("Track 1", "Artist", "Kicau", "Year", "2019", "Description", "Tone 1260 Hz"), trackInfoTexts(screen).subList(1, 8));
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // Track 2 has no tags, so only its title and description appear.
        assertEquals(Arrays.asList("Track 2", "Description", "Tone 1300 Hz"), trackInfoTexts(screen).subList(1, 4));

        // Nothing to look up: the progress dialog goes and a toast says so.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A stream shows its server's status; one whose server does not answer, and a missing asset, their texts only.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        storePlaylist("STREAM", url("/stream"), "Radio", "STREAM", "http://127.0.0.1:" + closed.getLocalPort() + "/live", "Silent",
                "ASSET", "missing.wav", "Lost");
        screen.finish();
        screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        List<String> texts = trackInfoTexts(screen);
        // The stream title is followed by the song from the server's status page.
        assertEquals("Radio\n\nDawn Chorus", texts.get(1));
        // One status line per value, each from its own format string, filled with the status
        // page's numbers.
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n" + screen.getString(R.string.metadata_current_listeners, 12, 8) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 20) + "\n" + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128), texts.get(3));
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Silent", "Description", "Served here"), trackInfoTexts(screen).subList(1, 4));
        // The screen records the stream address whose status could not be fetched.
        assertEquals("http://127.0.0.1:" + closed.getLocalPort() + "/live", screen.lastBadHtml);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        // A missing asset still shows its title and description.
        assertEquals(Arrays.asList("Lost", "Description", "Served here"), trackInfoTexts(screen).subList(1, 4));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePromptsAndRefusesWhatTheCodeRefuses() throws Exception {
        Audio448573 screen = open();
        android.app.AppOpsManager appOps = screen.getSystemService(android.app.AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the app unable to write system settings, so the
        // screen asks first.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        // Writing settings is not allowed yet: the prompt leads to the system's settings screen.
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertTrue(dialogTexts().contains(screen.getString(R.string.write_settings_permission_request)));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // The result comes back after the mode is allowed, as when the user returns from the
        // settings screen.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        // Then the storage permission is asked for.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Granted on the app as well as through the callback, so later checks of the permission
        // also pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grantPermissionRequest(screen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Both permissions now hold, so the notification and ringtone entries set their sounds
        // without asking.
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(screen, 2, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A ringtone needs a phone: once there is none, a pending request is refused and the entry goes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // The phone type is changed between the request and its answer, so the answer is handled
        // with no phone present.
        shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantPermissionRequest(screen);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With no phone, the ringtone entry is no longer offered.
        assertFalse(contextMenu(screen, 0, R.string.audio_context_menu_ringtone, true));

        // A live stream is never set.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A list holding only a stream, which the screen refuses to set as a sound.
        storePlaylist("STREAM", url("/stream"), "Radio");
        screen.finish();
        screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void remoteTracksDownloadPlayCancelDeleteAndTheirCacheStateIsSynced() throws Exception {
        String one = url("/one.wav");
        String two = url("/two.wav");
        storePlaylist("REMOTE", one, "One", "REMOTE", two, "Two");
        ActivityController<Audio448573> controller = openControlled();
        Audio448573 screen = controller.get();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);

        // Cancel: the download is held at the server while the cancel reaches the running downloader.
        release = new CountDownLatch(1);
        // Pump is false, so the download request is only recorded and FileDownloader is run here
        // instead.
        assertTrue(contextMenu(screen, 0, R.string.audio_context_menu_download, false));
        Intent download = shadowOf(app).getNextStartedService();
        org.robolectric.android.controller.ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        assertTrue(contextMenu(screen, 0, R.string.audio_context_menu_cancel_download, false));
        // The cancel intent goes to the same running instance, as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        release.countDown();
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        AppHost.pump();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(one).state);
        // Cleared so later downloads are answered at once.
        release = null;

        contextMenu(screen, 0, R.string.audio_context_menu_download);
        File copy = new File(cache.getPath(one));
        assertTrue(cache.isCached(one) && copy.exists());
        contextMenu(screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getCurrentItem().title);
        // The track was downloaded first, so it plays from the cached copy and not as a stream.
        assertFalse(service.isStreaming());

        // Opened again, the rows show their cached copies.
        controller.pause().stop();
        AppHost.pump();
        controller.restart().resume();
        AppHost.pump();
        // Each row's description now carries the cached mark next to "Served here".
        String cached = screen.getString(R.string.audio_list_row_description_and_cache, "Served here", screen.getString(R.string.audio_list_row_cached));
        assertEquals(Arrays.asList("One", cached, "Two", cached), rows(screen));

        contextMenu(screen, 0, R.string.audio_context_menu_delete_cached_copy);
        assertFalse(copy.exists() || cache.isCached(one));

        // Opened again, the sync puts right a copy that went and a playing mark left on a track that is not playing.
        new File(cache.getPath(two)).delete();
        // A copy deleted outside the cache and a playing mark on a track that is not playing set
        // up the next opening's sync.
        cache.setItemStatus(one, CacheItem.CacheItemState.PLAYING);
        screen = open();
        assertFalse(cache.isCached(two));
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getItem(one).state);
        assertEquals(Arrays.asList("One", "Served here", "Two", "Served here"), rows(screen));
    }

    @Test
    public void autoPlaysTheTrackTheLaunchExtraNames() {
        // The extra is a zero-based index, so 2 plays the third track.
        Audio448573 screen = (Audio448573) AppHost.launch(pick().putExtra("AutoPlayTrack", 2));
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getCurrentItem().title);
        assertEquals("Track 3", text(screen, R.id.track_title));
    }

    @Test
    public void recreationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
        // Thirty rows of the same asset give a list longer than the 800-pixel layout, so position
        // 12 needs scrolling.
        String[] items = new String[90];
        for (int i = 0; i < 30; i++) {
            items[3 * i] = "ASSET";
            items[3 * i + 1] = "track1.wav";
            items[3 * i + 2] = "Bird " + i;
        }
        storePlaylist(items);
        ActivityController<Audio448573> controller = openControlled();
        Audio448573 screen = controller.get();
        rows(screen);
        ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        contextMenu(screen, 12, R.string.audio_context_menu_track_info);
        List<String> info = dialogTexts();
        assertEquals("Bird 12", info.get(1));

        // Recreation builds a new activity instance that must restore both the scroll position and
        // the open dialog.
        controller.recreate();
        AppHost.pump();
        Audio448573 again = controller.get();
        assertNotEquals(screen, again);
        rows(again);
        assertEquals(12, ((LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager()).findFirstVisibleItemPosition());
        // The restored dialog shows the same texts as before recreation.
        assertEquals(info, dialogTexts());
    }

    @Test
    public void aSavedListOlderThanADayOrUnreadableIsNotLoadedButExpandedFromTheArrays() throws Exception {
        storePlaylist("REMOTE", url("/one.wav"), "One");
        File saved = app.getFileStreamPath("Audio448573_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Two days in milliseconds is 172,800,000, well past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Only the first timestamp is replaced, the one at the top level of the file.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        List<String> tracks = Arrays.asList("Track 1", "Tone 1260 Hz", "Track 2", "Tone 1300 Hz", "Track 3", "Tone 1340 Hz");
        // The too-old file is ignored and the list is rebuilt from the arrays, not from the stored
        // One item.
        assertEquals(tracks, rows(open()));

        // An empty saved file: the manager's answer says that it could not be read.
        Files.write(saved.toPath(), new byte[0]);
        List<String> why = new ArrayList<>();
        // The action and default category must match the manager's broadcast, or the receiver
        // never hears it.
        IntentFilter notLoaded = new IntentFilter(P + "Audio448573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                why.add(intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
            }
        }, notLoaded);
        assertEquals(tracks, rows(open()));
        // The manager's broadcast gives ERROR_LOADING as the status for the empty file.
        assertEquals(Arrays.asList("ERROR_LOADING"), why);
    }
}
