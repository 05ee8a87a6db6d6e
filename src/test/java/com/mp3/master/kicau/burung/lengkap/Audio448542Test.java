/*
 * Robolectric tests that drive the Audio448542 playlist screen through a launcher started before
 * each test. A loopback HttpServer, also made fresh per test, serves track bytes for any path and
 * a stream status page at "/7.html"; its content can be switched to a 404, and its requests are
 * counted. Tests may write a playlist JSON before opening the screen, then work it through row
 * taps, option menu items and the long-press context menu dialog, and check AudioService,
 * AudioCacheService, preferences, ringtones, toasts and dialogs. AsyncTasks run inline, so
 * AppHost.pump() finishes any queued lookups and downloads.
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
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio448542Test {
    /**
     * The launcher label used to open the screen, and also its action bar title.
     */
    private static final String TITLE = "Kicau Burung 3";

    /**
     * The asset folder and playlist name, without a trailing slash; asset paths add "/"
     * themselves.
     */
    private static final String FOLDER = "Audio448542/playlist_874716_671315_448542";

    private Activity launcher;
    private HttpServer server;
    /** The stream's status page; null answers 404. */
    private String statusPage = "<html><body>12,1,20,100,8,128,Dawn Chorus</body></html>";
    /**
     * Counts only status page requests; atomic because the handler runs off the test thread.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so background loads finish during the next
        // pump.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                statusRequests.incrementAndGet();
            }
            // With no page set, the status request is counted and then refused with an empty 404.
            if (status && statusPage == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (status ? statusPage : "RIFF-a-short-tone").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The launcher starts after the server, so playlists written later can already point at
        // the server's port.
        launcher = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // Port 0 was chosen by the system, so the real port is read back for every address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Stores the screen's playlist file, fresh, with an item of this type for each uri. */
    private void storePlaylist(String type, String... uris) throws Exception {
        // The JSON is built by hand, and uris are not escaped, so they must not contain quotes or
        // backslashes.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < uris.length; i++) {
            // Titles are numbered from the second item: three uris give "Remote", "Remote 2",
            // "Remote 3", each described as "Served here".
            items.append(i == 0 ? "" : ",").append("{\"uri\":\"").append(uris[i]).append("\",\"title\":\"Remote")
                    .append(i == 0 ? "" : " " + (i + 1)).append("\",\"description\":\"Served here\",\"type\":\"").append(type).append("\"}");
        }
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"" + Audio448542.class.getName()
                + "\",\"name\":\"" + FOLDER + "\",\"items\":[" + items + "]}}";
        // Written to the file the screen's playlist manager reads, replacing any saved list.
        Files.write(launcher.getFileStreamPath("Audio448542_playlist.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeSettings(Activity screen, int mode) {
        // The write settings app op is set by its string name for this app's own uid and package.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:write_settings", Process.myUid(), screen.getPackageName(), mode);
    }

    /** Answers the storage permission request as the system's permission screen would. */
    private static void grantStorage(Activity screen) {
        // The screen's permission request shows up as an activity started for result; answering
        // with names and results extras completes it as a granted request.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        AppHost.pump();
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        // Idling lets the dialog finish its posted content updates before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private Audio448542 open() {
        return (Audio448542) AppHost.open(launcher, TITLE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        // Laying out the list first makes holders exist for the rows within the 800 pixel area.
        rows(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry with this label; what it starts waits. */
    private static void pick(Activity screen, int position, int label) {
        // A long press shows the context menu as an alert dialog list, and the entry is matched by
        // its label text.
        row(screen, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (screen.getString(label).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails loudly when the row's menu does not offer the label, for example a cancel entry
        // with nothing downloading.
        throw new AssertionError("no entry " + screen.getString(label));
    }

    private static void contextMenu(Activity screen, int position, int label) {
        pick(screen, position, label);
        // Pumping completes whatever the entry started; pick alone leaves it queued.
        AppHost.pump();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring unspecified and laying out at a fixed 480 by 800 binds rows without a real
        // window.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return AppHost.texts(list);
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndLoadsTheSavedListAgain() throws Exception {
        Audio448542 screen = open();
        // Three bundled tracks, each giving a title text and a description text.
        assertEquals(Arrays.asList("Track 1", "Tone 540 Hz", "Track 2", "Tone 580 Hz", "Track 3", "Tone 620 Hz"), rows(screen));
        assertEquals(TITLE, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // The first opening leaves the playlist saved.
        assertEquals(PlaylistStatus.SAVED, Audio448542_PlaylistManager.readStatus(screen));

        // The second opening loads the saved file: a title changed there shows.
        File saved = screen.getFileStreamPath("Audio448542_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The rename only shows if the second opening reads this file instead of the bundled list.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
        screen.finish();
        Audio448542 again = open();
        assertTrue(rows(again).contains("Saved 2"));

        // Up goes back to the launcher.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceWithItsControls() {
        Audio448542 screen = open();
        // Position 1 is Track 2.
        row(screen, 1).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        // The total time is the fixed track length passed through the same formatter.
        assertEquals(TimeFormatter.format(AppHost.TRACK_MILLIS), text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 2100 ms of main looper time should move the progress past 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        // Pausing shows the play button again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals("Track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // fromUser true makes the listener seek the service to 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppHost.pump();
        assertTrue(service.getCurrentPosition() >= 4000);

        // The notification reopens this screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio448542.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() {
        Audio448542 screen = open();
        SharedPreferences prefs = screen.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // Shuffle starts untinted, unlike the play button; switched on, it takes the play button's
        // filter as its active tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // With repeat off, the indicator loses the active tint again.
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        // Shuffle is kept in preferences, and the next opening applies it to the service and the
        // indicator.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.finish();
        Audio448542 again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.service(AudioService.class, false).getShuffleMode());
        assertEquals(play.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shuffleKeptFromAnEarlierOpeningPlaysInTheShuffledOrder() {
        Audio448542 screen = open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Repeat all lets next wrap past the last track.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.finish();
        Audio448542 again = open();
        row(again, 0).performClick();
        AppHost.pump();
        Playlist list = AppHost.service(AudioService.class, false).getPlaylist();
        List<Integer> played = new ArrayList<>();
        // Pressing next once per track visits each track once and ends where it started.
        for (int i = 0; i < list.size(); i++) {
            click(again, R.id.next);
            played.add(list.getCurrentIndex());
        }
        // Next goes round the list's own play order from the first track (the list order is only one of them).
        int[] order = ReflectionHelpers.getField(list, "order");
        assertNotNull(order);
        int first = 0;
        while (order[first] != 0) first++;
        List<Integer> expected = new ArrayList<>();
        for (int k = 1; k <= order.length; k++) expected.add(order[(first + k) % order.length]);
        assertEquals(expected, played);
    }

    @Test
    public void goToCurrentTrackAndRefreshWithItsSpinner() {
        Audio448542 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The private field holds the refresh item, so its action view can be checked before and
        // after.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        AppHost.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio448542_PlaylistManager.readStatus(screen));
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        Audio448542 screen = open();
        row(screen, 0).performClick();
        AppHost.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Position 2 is Track 3; the context menu shares that row, not the playing track.
        contextMenu(screen, 2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsTitlesStreamStatusAndFailure() throws Exception {
        AssetFileDescriptor afd = launcher.getAssets().openFd(FOLDER + "/track1.wav");
        // With the transform, a descriptor source becomes "asset@" plus its offset, so the tags
        // are keyed to this one asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Closed once the metadata is registered; the screen opens its own descriptor.
        afd.close();
        Audio448542 screen = open();

        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The first dialog text is skipped; Track 1 lists artist and year, and no album appears
        // because none was registered.
        assertEquals(Arrays.asList("Track 1", "Artist", "Kicau", "Year", "2019", "Description", "Tone 540 Hz"),
                dialogTexts().subList(1, 8));
        // The host prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // With no tags, Track 2 lists only its description.
        assertEquals(Arrays.asList("Track 2", "Description", "Tone 580 Hz"), dialogTexts().subList(1, 4));

        // Nothing to look up: the progress dialog goes and a toast says so.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A new stream playlist only takes effect after the screen is opened again.
        storePlaylist("STREAM", url("/stream"));
        screen.finish();
        screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        List<String> texts = dialogTexts();
        // The stream title and the page's last field are joined by a blank line.
        assertEquals("Remote\n\nDawn Chorus", texts.get(1));
        // The status text starts with the online line, then listeners formatted from the page's
        // first and fifth fields, 12 and 8.
        assertTrue(texts.get(3).startsWith(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 12, 8)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePromptsOrRefuses() throws Exception {
        Audio448542 screen = open();
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // Not allowed to write settings: the prompt leads to the system's settings screen.
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        // Once settings are allowed, the returning result leads on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission is asked for, and granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage(screen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // A ringtone is refused once the device has no telephony.
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        // Telephony is removed after the ringtone request but before storage is granted, so the
        // screen refuses the ringtone once the grant arrives.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage(screen);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Both allowed: ringtone and alarm sound are set at once.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Both rights are granted ahead, so ringtone and alarm are set with no prompt.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // A live stream is refused.
        storePlaylist("STREAM", url("/stream"));
        screen.finish();
        screen = open();
        // The alarm sound cannot be set from a live stream.
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackDownloadsPlaysCancelsAndDeletesItsCachedCopy() throws Exception {
        String track = url("/track.wav");
        storePlaylist("REMOTE", track);
        Audio448542 screen = open();
        // Before any download, the row shows the plain description.
        assertEquals(Arrays.asList("Remote", "Served here"), rows(screen));
        contextMenu(screen, 0, R.string.audio_context_menu_download);
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);
        assertTrue(cache.isCached(track));
        // Reopening redraws the rows, which then show the cached marker.
        screen.finish();
        screen = open();
        String cached = screen.getString(R.string.audio_list_row_description_and_cache, "Served here",
                screen.getString(R.string.audio_list_row_cached));
        assertEquals(Arrays.asList("Remote", cached), rows(screen));

        contextMenu(screen, 0, R.string.audio_context_menu_delete_cached_copy);
        assertFalse(cache.isCached(track));
        // Downloaded and played, the track plays from the copy rather than as a stream.
        contextMenu(screen, 0, R.string.audio_context_menu_download_and_play);
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // The copy vanishes: the cache sync puts the entry right when the screen is opened again.
        assertTrue(new File(cache.getPath(track)).delete());
        screen = open();
        assertFalse(cache.isCached(track));
        assertEquals(Arrays.asList("Remote", "Served here"), rows(screen));

        // A pending download can be cancelled.
        pick(screen, 0, R.string.audio_context_menu_download);
        pick(screen, 0, R.string.audio_context_menu_cancel_download);
        List<String> started = new ArrayList<>();
        // All recorded service starts are drained, since the download and the cancel both start
        // services.
        for (Intent next; (next = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
            started.add(next.getAction() + " " + next.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        assertTrue(started.contains(FileDownloader.ACTION_CANCEL + " " + track));
    }

    @Test
    public void playsTheTrackTheLaunchExtraNames() {
        // Launched directly rather than through the launcher list; the zero-based index 2 plays
        // Track 3.
        AppHost.launch(new Intent(launcher, Audio448542.class).putExtra("AutoPlayTrack", 2));
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
        // Forty copies of one asset give titles "Remote" through "Remote 40", enough rows to
        // scroll.
        String[] tracks = new String[40];
        Arrays.fill(tracks, "track1.wav");
        storePlaylist("ASSET", tracks);
        Audio448542 screen = open();
        rows(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        // Position 21 is the 22nd item, so its title is "Remote 22".
        contextMenu(screen, 21, R.string.audio_context_menu_track_info);
        List<String> shown = dialogTexts();
        assertEquals("Remote 22", shown.get(1));

        screen.recreate();
        AppHost.pump();
        Audio448542 again = null;
        // The recreated activity is found as the resumed Audio448542 instance.
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed instanceof Audio448542) again = (Audio448542) resumed;
        }
        rows(again);
        list = again.findViewById(R.id.recycler);
        assertEquals(20, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // The framework shows a managed dialog again after recreation; the host does not, so the test does.
        assertTrue((Boolean) ReflectionHelpers.getField(again, "trackInfoShowing"));
        again.showDialog(2);
        // The recreated dialog shows the same texts for the same track.
        assertEquals(shown, dialogTexts());
        assertNotNull(shadowOf(again).getDialogById(2));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // The status page answers 404 for this test.
        statusPage = null;
        storePlaylist("STREAM", url("/stream"));
        Audio448542 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Remote", "Description", "Served here"), dialogTexts().subList(1, 4));
        screen.removeDialog(2);
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Remote", "Description", "Served here"), dialogTexts().subList(1, 4));
        // After the failed request, the second info dialog does not ask the server again.
        assertEquals(1, statusRequests.get());
    }
}
