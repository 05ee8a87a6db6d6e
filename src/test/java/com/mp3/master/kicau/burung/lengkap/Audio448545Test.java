/*
 * Robolectric tests that drive the Audio448545 screen the way a user would, through its list rows,
 * buttons, options menu and row context menus, and check the effects on the playback service,
 * cache service, settings, toasts and dialogs. Each test first prepares outside state, such as a
 * playlist file written through Playlist's builder and store, a local HTTP server, shadowed
 * metadata or app-ops modes. It then opens the screen through AppHost from the launcher. Helpers
 * give the context menu as a long press builds it and read texts back from rows and dialogs. After
 * most actions AppHost.pump is called so that queued work reaches the views.
 */
package com.mp3.master.kicau.burung.lengkap;

import static com.mp3.master.kicau.burung.lengkap.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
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
public class Audio448545Test {
    /**
     * Package prefix shared by the screen's class name, its manager's broadcast actions, the
     * preferences file name and intent extras below.
     */
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    /**
     * Asset folder of the screen's tracks; storePlaylist expands the playlist under it, and the
     * info test opens track1.wav from it.
     */
    private static final String FOLDER = "Audio448545/playlist_874716_671315_448545";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<>();
    private Activity launcher;
    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read on the test thread, hence volatile;
     * counts fetches of the status page only.
     */
    private volatile int statusRequests;

    @Before
    public void setUp() {
        // Receivers of screens that earlier tests left open stay in the support library's static instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs AsyncTask background work inline on the calling thread, so loads and lookups finish
        // within the call or pump that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Port is released after each test; tests that never call serve leave server null.
        if (server != null) server.stop(0);
        // Sets the stored cache map of both file names to null after each test, so URIs one test
        // downloaded are not reported as cached in the next.
        AudioCacheService.putCacheMap("Audio448545_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Audio448545 open() {
        // Kept in a field so tests can open the screen again from the same launcher after it
        // finishes or is replaced.
        launcher = AppHost.start();
        return (Audio448545) AppHost.open(launcher, app.getString(R.string.Audio448545_activity_title));
    }

    /** Serves a short tone under any path, and this status page of a stream at /7.html; returns the base URL. */
    private String serve(String statusPage) throws Exception {
        // Port 0 lets the system choose a free port, which the returned base URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /7.html counts as a status request; every other path, including
            // the stream's, gets the tone body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) statusRequests++;
            byte[] body = (status ? statusPage : "RIFF-tone").getBytes();
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stores the playlist file the screen's manager loads: uri, title and type of each track. */
    private void storePlaylist(String... uriTitleType) throws Exception {
        // Each track takes three consecutive strings; for example nine strings give n = 3, and any
        // one or two strings left over are ignored.
        int n = uriTitleType.length / 3;
        String[] uris = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = uriTitleType[3 * i];
            titles[i] = uriTitleType[3 * i + 1];
            types[i] = uriTitleType[3 * i + 2];
        }
        // The third array stays all null, so no track carries a value in that slot.
        Playlist playlist = new Playlist.PlaylistExpander(P + "Audio448545", FOLDER).addTracks(uris, titles, new String[n], types).build();
        // Saved under the name the screen's manager reads; the expiry test reads this same file
        // back from the app's files directory.
        new Playlist.PlaylistStore(playlist).save(app, "Audio448545_playlist.json");
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        AppHost.pump();
    }

    /** The context menu of a row, as a long press builds it. */
    private static List<Integer> contextGroups(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // getChildAt indexes the rows that are laid out, not adapter positions, so after scrolling
        // 0 is the first visible row.
        list(screen).getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the item of this group in a row's context menu; runs nothing it starts. */
    private static void pick(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Calls the handler directly without pumping, so callers pump when they need
                // queued results or check pending state first.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Lists the groups the row did offer, so a failing test shows which items its menu built.
        throw new AssertionError("no group " + group + " in " + contextGroups(screen, position));
    }

    /** The options menu the action bar shows. */
    private static android.view.Menu actionMenu(View view) {
        // Depth-first search from the decor view; the first ActionMenuView found supplies the
        // menu, and null comes back if there is none.
        if (view instanceof android.support.v7.widget.ActionMenuView) return ((android.support.v7.widget.ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.Menu menu = actionMenu(((android.view.ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    private static AudioService player() {
        return AppHost.service(AudioService.class, false);
    }

    private static String description(Activity screen, int position) {
        // Lets 100 ms of posted main-thread work run first, so row descriptions refreshed after a
        // load or cache change are drawn before being read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return ((TextView) list(screen).getChildAt(position).findViewById(R.id.description)).getText().toString();
    }

    private static ActivityController<?> controller(Activity screen) {
        // Reads the shadow's private controller field to get the ActivityController behind the
        // screen, which the recreation test needs to call recreate.
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    /** The user's answer on the host's write-settings page. */
    private void writeSettings(boolean allowed) {
        // Sets the app-ops mode of write-settings for this app's uid and package: MODE_ALLOWED
        // when allowed, otherwise MODE_ERRORED.
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private static List<String> dialogTexts() {
        // Collects every text under the latest dialog's scroll view, in view order.
        return AppHost.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    /**
     * Closes the track-info dialog with OK. The platform prepares a managed dialog each time it is shown; Robolectric
     * only when it creates it, so the dialog is also removed, and the next lookup creates it again.
     */
    private static void closeInfo(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal finish before the dialog is removed below.
        AppHost.pump();
        screen.removeDialog(2);
    }

    @Test
    public void opensWithItsTracksFromItsManagerAndUpGoesToTheLauncher() {
        IntentFilter filter = new IntentFilter();
        // Listens to all four manager actions so the order of what the manager reports on each
        // open can be compared as a list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(P + "Audio448545.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open so that broadcasts sent while the screen first loads are
        // captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, for example PLAYLIST_SAVED.
                managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Audio448545 screen = open();

        List<String> rows = AppHost.texts(list(screen));
        for (String title : app.getResources().getStringArray(R.array.Audio448545_track_titles)) assertTrue(rows.contains(title));
        // With no saved playlist yet, the first open reports not loaded, then builds the list from
        // the resource arrays and saves it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(app.getString(R.string.Audio448545_activity_title), screen.getSupportActionBar().getTitle());

        menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        managerBroadcasts.clear();
        Activity again = AppHost.open(launcher, app.getString(R.string.Audio448545_activity_title));
        // The second open finds the file the first open saved, so loading succeeds first and the
        // rows come out the same.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(rows, AppHost.texts(list(again)));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        Audio448545 screen = open();
        // Row 1 is the second track, so the player and title show Track 2.
        list(screen).getChildAt(1).performClick();
        AppHost.pump();
        assertTrue(player().isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // After two seconds of main-looper time the seek bar shows at least 1000, which is one
        // second in the milliseconds these assertions use.
        assertTrue(seekBar.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        click(screen, R.id.next);
        assertEquals("Track 3", player().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Track 2", player().getCurrentItem().title);
        // fromUser true makes the listener treat 3000 as a user seek, so the service position
        // moves to at least 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppHost.pump();
        assertTrue(player().getCurrentPosition() >= 3000);
        // The foreground notification's pending intent must lead back to this screen, not to the
        // launcher.
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio448545.class.getName(), reopen.getComponent().getClassName());

        menu(screen, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuShowToastsAndColoursAndAreKept() {
        Audio448545 screen = open();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The play button's colour filter serves as the active colour; shuffle starts off, so its
        // filter differs.
        android.graphics.ColorFilter active = ((android.widget.ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertFalse(active.equals(((android.widget.ImageView) shuffle).getColorFilter()));

        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(active, ((android.widget.ImageView) shuffle).getColorFilter());
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Three taps walk the repeat mode through every value and return it to off, reading the
        // toast and the service mode after each tap.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(player().getRepeatMode());
        }
        assertEquals(Arrays.asList(app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);

        menu(screen, R.id.repeat_mode_all);
        menu(screen, R.id.shuffle_mode_off);
        // Modes chosen from the menu are kept in the shared AudioActivity preferences, under the
        // keys and names checked below.
        android.content.SharedPreferences settings = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        assertFalse(active.equals(((android.widget.ImageView) shuffle).getColorFilter()));
    }

    @Test
    public void goToCurrentTrackAndRefreshWithItsSpinner() {
        Audio448545 screen = open();
        menu(screen, R.id.goto_current_track);
        // Nothing has been played yet, so there is no track to scroll to.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The item is taken from the action bar's real menu and not clicked through the shadow, so
        // the spinner set on it as an action view can be seen.
        MenuItem refresh = actionMenu(screen.getWindow().getDecorView()).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        AppHost.pump();
        // Once the refresh work has run, the spinner is taken off again and the manager reports
        // the playlist saved.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio448545_PlaylistManager.loadStatus(screen));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        Audio448545 screen = open();
        list(screen).getChildAt(0).performClick();
        AppHost.pump();
        // Sharing from the menu uses the playing track, Track 1 after tapping row 0.
        menu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Track 1"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 2's context menu names that row's track, Track 3, and not the one
        // playing.
        pick(screen, 2, 4);
        assertEquals(app.getString(R.string.listening_to, "Track 3"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTagsNoTagsAStreamAndAFailedLookup() throws Exception {
        // Status fields as the assertions below read them: 5 and 4 fill the current-listener line,
        // 9 is the peak, 100 the maximum, 128 the bitrate, and the last field is the song title.
        String base = serve("<html><body>5,1,9,100,4,128,Morning song</body></html>");
        storePlaylist("track1.wav", "Track 1", "asset", "track2.wav", "Track 2", "asset", base + ";stream.mp3", "Live", "stream");
        // Turns each asset descriptor into a key made from its offset, so the key built below from
        // track1.wav's descriptor matches the one the screen builds when it reads the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio448545 screen = open();

        // Track 1 has tags, so the dialog lists its title, then each label followed by its value.
        pick(screen, 0, 6);
        AppHost.pump();
        assertEquals(Arrays.asList("Track 1", app.getString(R.string.track_info_artist), "Kicau", app.getString(R.string.track_info_year), "2019"), dialogTexts());
        closeInfo(screen);
        pick(screen, 1, 6);
        AppHost.pump();
        // Track 2 has no tags, so only its title is shown.
        assertEquals(Arrays.asList("Track 2"), dialogTexts());
        closeInfo(screen);
        pick(screen, 2, 6);
        AppHost.pump();
        List<String> stream = dialogTexts();
        // The stream's first line ends with the song title taken from the status page served at
        // /7.html.
        assertTrue(stream.get(0).endsWith("Morning song"));
        assertTrue(stream.contains(app.getString(R.string.metadata_status_online) + "\n" + app.getString(R.string.metadata_current_listeners, 5, 4)
                + "\n" + app.getString(R.string.metadata_peak_listeners, 9) + "\n" + app.getString(R.string.metadata_max_listeners, 100)
                + "\n" + app.getString(R.string.metadata_bitrate, 128)));

        // Showing dialog 3 directly leads only to the failure toast for track info.
        screen.showDialog(3);
        AppHost.pump();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneThroughBothPromptsAndTheRefusals() throws Exception {
        storePlaylist("track1.wav", "Track 1", "asset", "http://127.0.0.1/live", "Live", "stream");
        // Robolectric maps no extensions by default; the ringtone path needs a MIME type for the
        // asset's .wav name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Write-settings is denied at first, so choosing the ringtone item goes through the prompt
        // to the system settings page.
        writeSettings(false);
        Audio448545 screen = open();

        pick(screen, 0, 1);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(true);
        // The result is delivered after the mode becomes allowed, and the screen then asks for
        // storage permission with request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Grant result 0 is PERMISSION_GRANTED; after it the default ringtone URI is set.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        AppHost.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        pick(screen, 1, 3);
        // A stream row refuses to become the alarm sound and says so in a toast.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, row 0's context menu no longer offers the ringtone item.
        assertFalse(contextGroups(screen, 0).contains(1));
    }

    @Test
    public void remoteTracksDownloadPlayCancelDeleteAndTheCacheSync() throws Exception {
        String base = serve("");
        storePlaylist(base + "a.wav", "Bird A", "remote", base + "b.wav", "Bird B", "remote", base + "c.wav", "Bird C", "remote");
        Audio448545 screen = open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);

        // The download runs while pumping, so the URI is cached afterwards.
        pick(screen, 0, 12);
        AppHost.pump();
        assertTrue(cache.isCached(base + "a.wav"));
        // No pump here, so Bird B's download is still pending and its row offers the cancel item.
        pick(screen, 1, 12);
        assertTrue(contextGroups(screen, 1).contains(13));
        pick(screen, 1, 13);
        // Index 1 is the second service start since the test began, the cancel, with Bird B's URI
        // as its extra.
        Intent cancel = shadowOf(app).getAllStartedServices().get(1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(base + "b.wav", cancel.getStringExtra(P + "extra.FROM_URI"));
        // Empties Robolectric's queue of started-service intents.
        while (shadowOf(app).getNextStartedService() != null) { }
        pick(screen, 2, 11);
        AppHost.pump();
        assertTrue(player().isPlaying());
        assertEquals("Bird C", player().getCurrentItem().title);
        // Bird C plays without streaming, and it is then cached, since its file is deleted below.
        assertFalse(player().isStreaming());

        screen = (Audio448545) AppHost.open(launcher, app.getString(R.string.Audio448545_activity_title));
        // A newly opened screen marks row 0 as cached.
        assertTrue(description(screen, 0).contains(app.getString(R.string.audio_list_row_cached)));
        pick(screen, 0, 19);
        AppHost.pump();
        assertFalse(cache.isCached(base + "a.wav"));
        // The cached file is removed behind the service's back; opening the screen again must
        // notice it and drop Bird C from the cache.
        assertTrue(new File(cache.getPath(base + "c.wav")).delete());
        screen = (Audio448545) AppHost.open(launcher, app.getString(R.string.Audio448545_activity_title));
        assertFalse(cache.isCached(base + "c.wav"));
        assertFalse(description(screen, 2).contains(app.getString(R.string.audio_list_row_cached)));
    }

    @Test
    public void failedLookupsShowTheTitleAndAStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
        String base = serve("<html><body>Not found</body></html>");
        // missing.wav is not in the assets and the status page holds no usable fields, so each
        // lookup shows only the title.
        storePlaylist("missing.wav", "Gone", "asset", base + ";stream.mp3", "Live", "stream");
        Audio448545 screen = open();

        pick(screen, 0, 6);
        AppHost.pump();
        assertEquals(Arrays.asList("Gone"), dialogTexts());
        for (int i = 0; i < 2; i++) {
            closeInfo(screen);
            pick(screen, 1, 6);
            AppHost.pump();
            assertEquals(Arrays.asList("Live"), dialogTexts());
        }
        // Two lookups of the stream fetched the bad status page once, so the result of the first
        // fetch is kept.
        assertEquals(1, statusRequests);
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAgainFromTheArrays() throws Exception {
        storePlaylist("track1.wav", "Old", "asset");
        File file = new File(app.getFilesDir(), "Audio448545_playlist.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 × 3600 × 1000 = 90,000,000 ms sets the timestamp 25 hours back, past the one-day
        // limit, so the next open rebuilds the list from the arrays.
        java.nio.file.Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes("UTF-8"));
        Audio448545 screen = open();

        List<String> rows = AppHost.texts(list(screen));
        assertFalse(rows.contains("Old"));
        assertTrue(rows.contains(app.getResources().getStringArray(R.array.Audio448545_track_titles)[0]));
    }

    @Test
    public void autoPlaysTheTrackOfTheLaunchExtra() {
        launcher = AppHost.start();
        // The extra is zero-based: 2 starts the third track as soon as the screen launches.
        AppHost.launch(new Intent().setClassName(app, P + "Audio448545").putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals("Track 3", player().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheListPositionAndAnOpenTrackInfoDialog() throws Exception {
        // Thirty tracks of three strings each need 90 entries; all use the same asset file.
        String[] tracks = new String[90];
        for (int i = 0; i < 30; i++) {
            tracks[3 * i] = "track1.wav";
            tracks[3 * i + 1] = "Track " + (i + 1);
            tracks[3 * i + 2] = "asset";
        }
        storePlaylist(tracks);
        Audio448545 screen = open();
        ((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(20, 0);
        AppHost.pump();
        // After the scroll, child 0 is the first visible row, so this opens the info dialog of the
        // track at position 20.
        pick(screen, 0, 6);
        AppHost.pump();
        List<String> info = dialogTexts();

        ActivityController<?> controller = controller(screen);
        // Recreation must bring back the scroll position and the dialog's content on a new
        // activity instance.
        controller.recreate();
        AppHost.pump();
        Activity recreated = controller.get();
        assertTrue(recreated != screen);
        assertEquals(20, ((LinearLayoutManager) list(recreated).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The platform shows again the managed dialogs an activity had open; Robolectric keeps no managed dialogs.
        recreated.showDialog(2);
        // The dialog shown again belongs to the recreated activity and shows the same texts as
        // before.
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == recreated);
        assertEquals(info, dialogTexts());
    }
}
