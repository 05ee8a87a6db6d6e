/*
 * Robolectric tests drive the Audio448549 screen from the AppHost launcher, covering its list and
 * saved playlist, playback controls, modes kept in preferences, sharing, track info for assets and
 * streams, setting tracks as system sounds, remote-track caching and download cancelling, and
 * recreation. The ManagedDialogs shadow sends showDialog, removeDialog and dismissDialog to the
 * framework's own code, so dialogs are prepared on every show and saved and restored across
 * recreation. serve() starts one local server per test: /7.html returns the current statusPage and
 * counts statusRequests, and every other path returns a tone, counting down requested and, once
 * release is set, holding the response until release opens. store() writes the playlist JSON
 * directly before the screen opens, and open() reuses a single launcher within a test.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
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
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio448549Test.ManagedDialogs.class)
public class Audio448549Test {
    /**
     * Robolectric's ShadowActivity keeps dialogs of its own: it prepares one only when it is first shown and
     * neither saves nor restores it. The screen's dialogs go through the framework's managed dialogs instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the real Activity here, so the calls below can reach its unshadowed
         * methods.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector call runs Activity's own showDialog, which prepares the dialog on
            // every show and records it for state saving.
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, activity).dismissDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        boolean showDialog(int id, Bundle args);

        @org.robolectric.util.reflector.Direct
        void removeDialog(int id);

        @org.robolectric.util.reflector.Direct
        void dismissDialog(int id);
    }

    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    private static final String FOLDER = "Audio448549/playlist_874716_671315_448549";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by the first non-status request, so a test can wait until a download has reached the
     * server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Counts only requests for /7.html.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it; when it is set, tone responses wait for it
     * before sending.
     */
    private volatile CountDownLatch release;
    /**
     * Read on the server thread for each status request and replaced by a test before serve()
     * runs; for example, its fields 5 and 4 appear as "5 of 4" current listeners.
     */
    private volatile String statusPage = "<html><body>5,1,9,100,4,128,Bird song</body></html>";
    private HttpServer server;
    private Activity launcher;

    @Before
    public void runTasksInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves a stream's status page at /7.html and a short tone at any other path; returns the base URL. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /7.html is a status page; every other path, including a.wav,
            // gets the tone.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? statusPage : "RIFF-a-short-tone").getBytes(StandardCharsets.UTF_8);
            if (status) {
                statusRequests.incrementAndGet();
            } else {
                // The count goes down before waiting, so the test learns the request arrived even
                // while the response is held.
                requested.countDown();
                try {
                    // The wait gives up after 10 seconds, so a test that never opens release
                    // cannot hang the server.
                    if (release != null) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored after an interrupted wait.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends in "/", so callers append "a.wav" or ";stream.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Writes the playlist file the screen's manager loads: items of {uri, title, description, type}. */
    private void store(String[]... items) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] item : items) {
            // Each item needs four entries, in the order uri, title, description, type.
            list.put(new JSONObject().put("uri", item[0]).put("title", item[1]).put("description", item[2]).put("type", item[3]));
        }
        JSONObject playlist = new JSONObject().put("id", P + "Audio448549").put("name", FOLDER).put("items", list);
        // The screen loads this private file on open instead of expanding its built-in tracks; the
        // wrapper holds a timestamp and the playlist.
        try (OutputStream out = app.openFileOutput("Audio448549_playlist.json", Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Audio448549 open() {
        // The launcher is started only once per test, so a later open() gives a new screen over
        // the state the earlier one saved.
        if (launcher == null) launcher = AppHost.start();
        return (Audio448549) AppHost.open(launcher, launcher.getString(R.string.Audio448549_activity_title));
    }

    /** The intent the launcher starts for this screen. */
    private Intent pickedInLauncher() {
        if (launcher == null) launcher = AppHost.start();
        ListView list = AppHost.launcherList(launcher);
        // Every launcher row whose text equals the screen's title is clicked; the intent it starts
        // is then taken from the shadow.
        for (int i = 0; i < list.getCount(); i++) {
            if (launcher.getString(R.string.Audio448549_activity_title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    private ActivityController<Audio448549> openController() {
        // setup() takes the activity through its creation and resume; the controller is kept so a
        // test can recreate the activity.
        ActivityController<Audio448549> controller = Robolectric.buildActivity(Audio448549.class, pickedInLauncher()).setup();
        AppHost.pump();
        return controller;
    }

    private static List<String> rows(Activity screen) {
        return AppHost.texts(screen.findViewById(R.id.recycler));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // A fresh ContextMenuBuilder is filled by the row's own context menu listener on every
        // call, so it reflects the current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groups(Activity screen, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        // Group ids are collected in menu order; one test compares this order exactly.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Long-presses a row and picks the context menu entry of this group, without running what it starts. */
    private static void pick(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing group fails the test instead of silently doing nothing.
        throw new AssertionError("no context menu entry " + group);
    }

    private static String sharedText(Activity screen) {
        // This consumes the next started activity, so it must follow the share that started it.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String defaultSoundTitle(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default sound's uri is resolved through the content resolver, and its TITLE column
        // names the track that was set.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        }
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTracksThenLoadsTheSavedListAndGoesUp() throws Exception {
        Audio448549 screen = open();
        assertEquals("Kicau Burung 7", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Track 1", "Tone 1020 Hz", "Track 2", "Tone 1060 Hz", "Track 3", "Tone 1100 Hz"), rows(screen));
        // The first open saves the expanded tracks to this file.
        File saved = screen.getFileStreamPath("Audio448549_playlist.json");
        assertTrue(saved.exists());

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming Track 2 inside the saved file proves that the second open loads the file; rows
        // alternate title and description, so index 2 is the second title.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
        Audio448549 again = open();
        assertEquals("Saved 2", rows(again).get(2));

        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceAndTheControlsActOnIt() {
        Audio448549 screen = open();
        row(screen, 0).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        // After 2100 ms of main-looper time, progress must have reached at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(bar.getProgress() >= 2000);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio448549.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        screen.findViewById(R.id.pause).performClick();
        AppHost.pump();
        assertTrue(service.isPaused());
        // After a pause the play button is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        AppHost.pump();
        assertTrue(service.isPlaying());
        screen.findViewById(R.id.next).performClick();
        AppHost.pump();
        assertEquals("Track 2", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        AppHost.pump();
        assertEquals("Track 1", text(screen, R.id.track_title));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek to 3000 ms lands exactly and shows as 0:03.
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        // clickMenuItem goes through the shadow, which selects the item with that id.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreToastedTintedAndKept() {
        Audio448549 screen = open();
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The tint shuffle has while it is off, kept to compare against after each change.
        ColorFilter off = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // One click on repeat selects ONE_TRACK, changes the icon to repeat-one and tints it like
        // the active shuffle.
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The menu turns shuffle off and sets repeat to all tracks, restoring the off tint and the
        // plain repeat icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackToastsAndRefreshSpinsUntilExpandedAgain() {
        Audio448549 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The action bar is a Toolbar with the appcompat action_bar id, so the refresh item is
        // read from its menu.
        MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinning action view is present while the list is expanded again and gone after
        // pump().
        assertNotNull(MenuItemCompat.getActionView(refresh));
        AppHost.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("Track 1", rows(screen).get(0));
    }

    @Test
    public void shareSendsTheTrackTextFromTheMenuAndTheContextMenu() {
        Audio448549 screen = open();
        row(screen, 0).performClick();
        AppHost.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), sharedText(screen));
        // Group 4 on row 1 shares Track 2.
        pick(screen, 1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Track 2"), sharedText(screen));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrItsTitleAndDescriptionAndAStreamsStatus() throws Exception {
        String base = serve();
        // The stream uri is the base URL plus ";stream.mp3"; its status is still fetched from
        // /7.html on that host.
        store(new String[] {"track1.wav", "Track 1", "Tone 1020 Hz", "ASSET"}, new String[] {"track2.wav", "Track 2", "Tone 1060 Hz", "ASSET"},
                new String[] {base + ";stream.mp3", "Radio", "Live birds", "STREAM"});
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key takes the same "asset@" plus offset form as the transform, so the screen's
        // retriever finds these tags when it opens track1.wav.
        String tagged = "asset@" + app.getAssets().openFd(FOLDER + "/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Burung");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio448549 screen = open();

        pick(screen, 0, 6);
        AppHost.pump();
        // With managed dialogs the same Dialog is prepared again on each show, so this one
        // instance is re-read for rows 1 and 2.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Track 1", "Kicau", "Burung", "2019", "Tone 1020 Hz"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        pick(screen, 1, 6);
        AppHost.pump();
        assertEquals("Track 2", text(info, R.id.title_text));
        // An asset without tags shows only its playlist title and description; the artist field is
        // GONE.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Tone 1060 Hz", text(info, R.id.description_text));
        pick(screen, 2, 6);
        AppHost.pump();
        // The title and the status text are joined with the system line separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Bird song", text(info, R.id.title_text));
        // The status section begins with the online line and the current-listener line built from
        // statusPage's first and fifth fields, 5 and 4.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + separator
                + screen.getString(R.string.metadata_current_listeners, 5, 4)));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        // A status page without the comma-separated fields counts as bad.
        statusPage = "<html><body>Not found</body></html>";
        store(new String[] {serve() + ";stream.mp3", "Radio", "Live birds", "STREAM"});
        Audio448549 screen = open();
        pick(screen, 0, 6);
        AppHost.pump();
        pick(screen, 0, 6);
        AppHost.pump();
        // Two lookups made one request, and the dialog shows only the title with the status
        // section GONE.
        assertEquals(1, statusRequests.get());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLookupProgressRestoredWithNothingToLookUpEndsInTheFailureToast() throws Exception {
        store(new String[] {serve() + ";stream.mp3", "Radio", "Live birds", "STREAM"});
        ActivityController<Audio448549> controller = openController();
        pick(controller.get(), 0, 6);
        while (controller.get().gettingTrackInfo != null) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.recreate();
        AppHost.pump();
        // The restored lookup progress has nothing to wait for and ends in the failure toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughTheWriteSettingsPromptAndTheStoragePermission() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        allowWriteSettings(false);
        Audio448549 screen = open();
        // Group 1 sets the ringtone; its confirmation leads first to the write-settings prompt
        // because the app-op is refused.
        pick(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // After the settings result the screen requests storage permission with request code 1,
        // and the grant is delivered with that same code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        assertEquals("Track 1", defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));

        // Permission and settings are already granted, so groups 2 and 3 set the notification and
        // alarm sounds without a prompt.
        pick(screen, 1, 2);
        pick(screen, 2, 3);
        AppHost.pump();
        assertEquals("Track 2", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Track 3", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASoundAndWithoutTelephonyNoRingtoneIsOffered() throws Exception {
        store(new String[] {"http://127.0.0.1:9/;stream.mp3", "Radio", "Live birds", "STREAM"});
        // Both permissions are granted up front, so only the live-stream check can stop the alarm
        // being set.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio448549 screen = open();
        assertTrue(groups(screen, 0).contains(1));
        pick(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // groups() rebuilds the menu on every call, so the phone type change is seen: without
        // telephony, group 1 is no longer offered.
        assertFalse(groups(screen, 0).contains(1));
    }

    @Test
    public void remoteTracksAreDownloadedPlayedFromTheCacheDeletedAndPutRightOnReturn() throws Exception {
        String base = serve();
        store(new String[] {base + "a.wav", "Remote A", "First", "REMOTE"}, new String[] {base + "b.wav", "Remote B", "Second", "REMOTE"});
        Audio448549 screen = open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);
        // An uncached remote row offers exactly these groups, in this order.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), groups(screen, 0));

        // Group 11 downloads row 0 and plays it from the cache, not as a stream.
        pick(screen, 0, 11);
        AppHost.pump();
        AudioService player = AppHost.service(AudioService.class, false);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Remote A", text(screen, R.id.track_title));
        // The description of a cached row gains " · " and the cached label.
        assertEquals("First · " + screen.getString(R.string.audio_list_row_cached), rows(screen).get(1));
        File copyOfA = new File(cache.getPath(base + "a.wav"));
        assertTrue(copyOfA.exists());
        // Group 12 caches b without playing it, and group 19 then deletes a's copy and its cached
        // flag.
        pick(screen, 1, 12);
        AppHost.pump();
        assertTrue(cache.isCached(base + "b.wav"));
        pick(screen, 0, 19);
        AppHost.pump();
        assertFalse(copyOfA.exists());
        assertFalse(cache.isCached(base + "a.wav"));

        // B's copy goes behind the app's back; on the screen opened again, the cache sync unpins it.
        assertTrue(new File(cache.getPath(base + "b.wav")).delete());
        screen = open();
        assertFalse(cache.isCached(base + "b.wav"));
        // Once b's copy is gone, neither row carries the cached label.
        assertEquals(Arrays.asList("Remote A", "First", "Remote B", "Second"), rows(screen));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheContextMenu() throws Exception {
        String url = serve() + "a.wav";
        // With release set before any request, the download's response is held at the server.
        release = new CountDownLatch(1);
        store(new String[] {url, "Remote A", "First", "REMOTE"});
        Audio448549 screen = open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);
        pick(screen, 0, 12);
        Intent download = shadowOf(app).getNextStartedService();
        // The download intent the screen started is run by hand on a built FileDownloader with
        // start id 1.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Waits until the held request has reached the server, so the download is really in
        // progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // While the download runs, the row offers group 13, which cancels it.
        assertTrue(groups(screen, 0).contains(13));
        pick(screen, 0, 13);
        // The cancel intent is delivered to the same service instance with start id 2, before the
        // held response is released.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        release.countDown();
        // The service's worker thread is joined so the download has ended before the cache state
        // is checked.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        worker.getThread().join(10000);
        AppHost.pump();
        // The cancelled download leaves its item CANCELLED and no file behind.
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void theLaunchExtraAutoPlayTrackPlaysThatTrack() {
        // The launcher's own intent with AutoPlayTrack = 2 plays the third track, a zero-based
        // index, and shows its title.
        Audio448549 screen = (Audio448549) AppHost.launch(pickedInLauncher().putExtra("AutoPlayTrack", 2));
        AudioService player = AppHost.service(AudioService.class, false);
        assertTrue(player.isPlaying());
        assertEquals("Track 3", player.getCurrentItem().title);
        assertEquals("Track 3", text(screen, R.id.track_title));
    }

    @Test
    public void recreationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
        String[][] birds = new String[30][];
        // Thirty rows that all use track1.wav, enough for the list to scroll to row 20.
        for (int i = 0; i < birds.length; i++) birds[i] = new String[] {"track1.wav", "Bird " + i, "Song " + i, "ASSET"};
        store(birds);
        ActivityController<Audio448549> controller = openController();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // The info dialog is opened for row 20 before the activity is recreated.
        pick(controller.get(), 20, 6);
        AppHost.pump();
        Dialog before = ShadowDialog.getLatestDialog();

        controller.recreate();
        AppHost.pump();
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        // The framework saved the managed dialog and rebuilt it, so a new Dialog object shows Bird
        // 20 and the first visible row is unchanged.
        assertNotSame(before, info);
        assertTrue(info.isShowing());
        assertEquals("Bird 20", text(info, R.id.title_text));
    }
}
