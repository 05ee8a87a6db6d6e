/*
 * Robolectric tests that drive the Audio448541 playlist screen from end to end. Each test reaches
 * the screen through the launcher's list, sometimes after writing a playlist JSON into the app's
 * files directory, which the screen then loads in place of its bundled tracks. Taps, option menu
 * items and context menu groups go to the screen, and the results are read back from AudioService,
 * AudioCacheService, shared preferences, toasts, dialogs and started intents. A loopback
 * HttpServer answers remote tracks and stream status pages, and it is stopped after each test. The
 * first open makes asset descriptors distinguishable and runs AsyncTasks inline, so lookups finish
 * inside AppHost.pump().
 */
package com.mp3.master.kicau.burung.lengkap;

import static com.mp3.master.kicau.burung.lengkap.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio448541Test {
    /**
     * Package prefix used to build the player preferences file name and the downloader's intent
     * extra key.
     */
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first pickFromLauncher and reused for the rest of the test, so every
     * reopening goes through the same launcher.
     */
    private Activity launcher;
    /**
     * Set only by serve() or by the 404 test; it stays null otherwise, so stopServer does nothing.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes at once, so the next test's server never meets a lingering exchange.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The screen's intent, as the launcher starts it. */
    private Intent pickFromLauncher() {
        // The descriptor transform and inline executor must be installed before the screen's first
        // metadata or playlist lookup, which is why they live in this one-time branch.
        if (launcher == null) {
            launcher = AppHost.start();
            // Descriptors of the bundled tracks are told apart by their offset in the package.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            // AsyncTask work runs synchronously on the calling thread, so background loads
            // complete during the next looper pump instead of on a pool.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        ListView list = AppHost.launcherList(launcher);
        // Every row whose label equals the screen's title is clicked; if none matches, nothing
        // starts and the returned intent is null.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.Audio448541_activity_title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Returns the captured intent rather than a running activity and consumes it, so each call
        // must click again to get a fresh one.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private Audio448541 open() {
        // The cast fails if the launcher row started some other activity class.
        return (Audio448541) AppHost.launch(pickFromLauncher());
    }

    private static ActivityController<Audio448541> controller(Audio448541 screen) {
        // Reads the shadow's private "controller" field to reach the ActivityController that built
        // the screen, which recreation needs.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    /** Serves a stream's status page and any other path as a short track, on this machine. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only "/7.html" is answered as a status page; every other path, such as "/a.wav",
            // gets the short track body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // The track info test expects the listener line built from the page's first and fifth
            // fields (5 and 4) and the title to carry the last field.
            byte[] body = (status ? "<html><body>5,1,9,100,4,128,Morning song</body></html>" : "RIFF-a-short-tone").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            // A fixed length lets the client read exactly body.length bytes and then see the end
            // of the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base ends with "/", so callers append names such as "a.wav" or ";stream.mp3"
        // directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static JSONObject item(String type, String uri, String title) throws Exception {
        // The description is always the title plus " notes", so a row's second text reads, for
        // example, "A notes".
        return new JSONObject().put("type", type).put("uri", uri).put("title", title).put("description", title + " notes");
    }

    /** Stores the screen's playlist as its manager saves it, so that opening the screen loads it. */
    private void store(JSONObject... items) throws Exception {
        // The id is the screen's class name and the name is its asset folder; ASSET items resolve
        // their uri inside that folder.
        JSONObject playlist = new JSONObject().put("id", Audio448541.class.getName())
                .put("name", "Audio448541/playlist_874716_671315_448541").put("items", new JSONArray(Arrays.asList(items)));
        // Wrapped as timestamp plus playlist, the saved file's layout; any earlier file is
        // overwritten.
        String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist).toString();
        Files.write(new File(app.getFilesDir(), "Audio448541_playlist.json").toPath(), text.getBytes("UTF-8"));
    }

    private static List<String> rows(Audio448541 screen) {
        // Texts in display order; each playlist item contributes its title and then its
        // description.
        return AppHost.texts(screen.findViewById(R.id.recycler));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Audio448541 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView binds only holders near the visible area, so scrolling and then idling the
        // looper for layout keeps the lookup below from returning null for far rows.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu item of a group, built as a long press builds the menu; null when absent. */
    private static MenuItem menuItem(Audio448541 screen, int position, int group) {
        // createContextMenu asks the row's context menu listener to fill this builder, as a long
        // press would, without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        // The first item of the group wins; in these tests the group selects the action: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12
        // download, 13 cancel, 19 delete the cached copy.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void pick(Audio448541 screen, int position, int group) {
        MenuItem item = menuItem(screen, position, group);
        assertNotNull("no item of group " + group, item);
        screen.onContextItemSelected(item);
        // The pump runs whatever the chosen item queued, such as a download or a metadata lookup.
        AppHost.pump();
    }

    private String sent(Activity screen) {
        // Consumes the next started activity and fails unless it is a send intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndReloadsThemSaved() throws Exception {
        // With no saved file yet, the three bundled tracks appear as title and description pairs,
        // and opening writes the saved file.
        Audio448541 screen = open();
        assertEquals(Arrays.asList("Track 1", "Tone 420 Hz", "Track 2", "Tone 460 Hz", "Track 3", "Tone 500 Hz"), rows(screen));
        assertEquals("Kicau Burung 2", screen.getSupportActionBar().getTitle().toString());
        File saved = new File(app.getFilesDir(), "Audio448541_playlist.json");
        assertTrue(saved.exists());

        // Opened again, the list comes from the saved file.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("Track 3", "Saved 3").getBytes("UTF-8"));
        screen.finish();
        Audio448541 again = open();
        assertEquals("Saved 3", rows(again).get(4));

        // Up starts MainActivity and finishes this screen.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceAndTheControlsActOnIt() {
        Audio448541 screen = open();
        // Adapter position 0 is Track 1; the pump lets the service start and report back.
        row(screen, 0).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        SeekBar seek = screen.findViewById(R.id.seekbar);
        // Progress is counted in milliseconds, so 1500 ms of looper time should have moved it past
        // 1000.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(seek.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals("Track 2", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);
        // fromUser true makes the listener seek the service to 3000 ms, which shows as "0:03".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        AppHost.pump();
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 3000);

        // The foreground notification's content intent leads back to this screen.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio448541.class.getName(), shadowOf(content).getSavedIntent().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreToastedTintedAndKept() {
        Audio448541 screen = open();
        // The player's modes are kept in the preferences file named P + "AudioActivity".
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Captured before any change as the untinted state; turning a mode off must restore an
        // equal filter.
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        // Menu items set a mode directly instead of cycling through the modes.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from OFF a
        // click gives ONE_TRACK and the repeat-one icon.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // From ALL_TRACKS, set by the menu, the next click turns repeat off and removes the tint.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void goToCurrentToastsAndRefreshSpinsUntilTheListIsExpandedAgain() {
        Audio448541 screen = open();
        // Nothing is playing yet, so going to the current track can only toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh puts a spinner into the item's action view until the reload finishes;
        // after the pump it is cleared and the status is SAVED.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        AppHost.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio448541_PlaylistManager.readStatus(screen));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheTrackText() {
        Audio448541 screen = open();
        row(screen, 0).performClick();
        AppHost.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Track 1"), sent(screen));
        // Adapter position 1 is Track 2; group 4 shares that row rather than the playing track.
        pick(screen, 1, 4);
        assertEquals(app.getString(R.string.listening_to, "Track 2"), sent(screen));
    }

    /** Closes the info dialog. The host prepares a dialog only when creating it, so it is removed for the next lookup. */
    private static void close(Audio448541 screen) {
        // removeDialog(2) discards the info dialog, so the next showDialog(2) creates it again and
        // fills it for the new track.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    private static String infoRow(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden rows report null, so an absent tag such as the album can be asserted.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsOrTitleAndDescriptionOrAStreamStatusAndToastsAFailedLookup() throws Exception {
        String folder = "Audio448541/playlist_874716_671315_448541/";
        // The track's start offset inside the package is its key under the "asset@" transform, so
        // the metadata reaches only track1.wav.
        long offset = app.getAssets().openFd(folder + "track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Four cases: an asset with tags, an asset without, a stream on the local server, and an
        // asset that does not exist.
        store(item("ASSET", "track1.wav", "Track 1"), item("ASSET", "track2.wav", "Track 2"),
                item("STREAM", serve() + ";stream.mp3", "Radio"), item("ASSET", "missing.wav", "Missing"));
        Audio448541 screen = open();

        // Track 1 shows the registered artist and year; with no album tag the album row stays
        // hidden.
        pick(screen, 0, 6);
        assertEquals("Track 1", infoRow(R.id.title_text));
        assertEquals("Kicau", infoRow(R.id.artist_text));
        assertNull(infoRow(R.id.album_text));
        assertEquals("2019", infoRow(R.id.year_text));
        assertEquals("Track 1 notes", infoRow(R.id.description_text));
        close(screen);

        pick(screen, 1, 6);
        assertEquals("Track 2", infoRow(R.id.title_text));
        assertNull(infoRow(R.id.artist_text));
        assertNull(infoRow(R.id.year_text));
        assertEquals("Track 2 notes", infoRow(R.id.description_text));
        close(screen);

        pick(screen, 2, 6);
        // The stream title and the page's title are joined by a blank line in the platform line
        // separator.
        String lf = System.getProperty("line.separator");
        assertEquals("Radio" + lf + lf + "Morning song", infoRow(R.id.title_text));
        assertTrue(infoRow(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + lf
                + app.getString(R.string.metadata_current_listeners, 5, 4)));
        close(screen);

        pick(screen, 3, 6);
        // No dialog opens for the missing asset; the toast names the file and the folder without
        // its trailing slash.
        assertEquals(app.getString(R.string.asset_file_not_found, "missing.wav", folder.substring(0, folder.length() - 1)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundGoesThroughTheWriteSettingsPromptAndStoragePermissionWithItsRefusals() throws Exception {
        store(item("ASSET", "track1.wav", "Track 1"), item("STREAM", "http://127.0.0.1:9/;stream.mp3", "Radio"));
        Audio448541 screen = open();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings refused, the first attempt to set a sound must prompt.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        pick(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After settings are allowed, the returning result makes the screen ask for storage with
        // request code 1; granting it sets the ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both rights held, notification and alarm sounds are set without any prompt.
        pick(screen, 0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(screen, 0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // The stream item at position 1 cannot become the alarm sound.
        pick(screen, 1, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Without telephony the ringtone is not offered, and one picked before is refused.
        MenuItem ringtone = menuItem(screen, 0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    private String cached(String description) {
        // A cached row's description is the item's description combined with the cached marker
        // through one format string.
        return app.getString(R.string.audio_list_row_description_and_cache, description, app.getString(R.string.audio_list_row_cached));
    }

    @Test
    public void remoteTracksAreDownloadedPlayedCancelledAndDeletedAndSyncedWhenTheScreenComesBack() throws Exception {
        String url = serve();
        store(item("REMOTE", url + "a.wav", "A"), item("REMOTE", url + "b.wav", "B"));
        Audio448541 screen = open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);

        // With AsyncTasks inline and the pump, the download of A completes within pick().
        pick(screen, 0, 12);
        assertTrue(cache.isCached(url + "a.wav"));
        // Group 11 caches B and plays it, so the service is playing B from its copy.
        pick(screen, 1, 11);
        AudioService player = AppHost.service(AudioService.class, false);
        assertTrue(player.isPlaying());
        assertEquals("B", player.getCurrentItem().title);
        assertTrue(cache.isCached(url + "b.wav"));
        // Playback redraws the list: both rows show their copy.
        assertEquals(Arrays.asList("A", cached("A notes"), "B", cached("B notes")), rows(screen));

        // The copy's path is read before deletion, so the file can be checked afterwards.
        String copy = cache.getPath(url + "a.wav");
        pick(screen, 0, 19);
        assertFalse(new File(copy).exists());
        assertFalse(cache.isCached(url + "a.wav"));

        // Cancel asks the cache to stop a download that is still queued.
        screen.onContextItemSelected(menuItem(screen, 0, 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(url + "a.wav").state);
        // Earlier service starts are cleared so the cancel intent is the next one recorded.
        shadowOf(app).clearStartedServices();
        screen.onContextItemSelected(menuItem(screen, 0, 13));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(url + "a.wav", cancel.getStringExtra(P + "extra.FROM_URI"));

        // The copy of B goes; when the screen is opened again the sync unpins it.
        assertTrue(new File(cache.getPath(url + "b.wav")).delete());
        screen = open();
        assertFalse(cache.isCached(url + "b.wav"));
        assertEquals("B notes", rows(screen).get(3));
    }

    @Test
    public void theTrackGivenAtLaunchPlaysByItself() {
        // AutoPlayTrack is a zero-based index, so 1 plays Track 2 as soon as the screen opens.
        Audio448541 screen = (Audio448541) AppHost.launch(pickFromLauncher().putExtra("AutoPlayTrack", 1));
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", text(screen, R.id.track_title));
    }

    @Test
    public void recreationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
        // Thirty items make the list longer than the screen, so position 20 must be restored by
        // scrolling.
        JSONObject[] items = new JSONObject[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = item("ASSET", "track1.wav", "Track " + i);
        }
        store(items);
        Audio448541 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        AppHost.pump();
        pick(screen, 20, 6);
        assertEquals("Track 20", infoRow(R.id.title_text));

        // Recreation through the same controller; get() then returns the new activity instance.
        controller(screen).recreate();
        AppHost.pump();
        Audio448541 again = controller(screen).get();
        assertTrue(again != screen);
        // The info dialog comes back showing the same track.
        assertEquals("Track 20", infoRow(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(20, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // Atomic because the server's handler runs on its own thread.
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        store(item("STREAM", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio"));
        Audio448541 screen = open();

        pick(screen, 0, 6);
        assertEquals("Radio", infoRow(R.id.title_text));
        // A failed status lookup leaves the status row hidden and the plain title.
        assertNull(infoRow(R.id.shoutcast_text));
        close(screen);
        pick(screen, 0, 6);
        assertEquals("Radio", infoRow(R.id.title_text));
        // The failure is remembered, so the second info request does not fetch the page again.
        assertEquals(1, asked.get());
    }

    @Test
    public void prevAndNextWhileTheServicePlaysAnotherListOnlyMoveThisListsCursor() {
        Audio448541 screen = open();
        AudioService service = AppHost.service(AudioService.class, false);
        // An unrelated playlist is given to the service, so this screen's prev and next only move
        // its own selection.
        Playlist other = new Playlist.PlaylistExpander("other", "other").build();
        service.setPlaylist(other);

        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 1).isSelected());
        click(screen, R.id.prev);
        assertTrue(row(screen, 0).isSelected());
        assertSame(other, service.getPlaylist());
        // The service keeps the other playlist and stays stopped.
        assertTrue(service.isStopped());
    }
}
