/*
 * Robolectric tests drive the Audio448547 screen the way a user would, opening it from the AppHost
 * launcher and checking the list, playback through AudioService, the shuffle and repeat modes kept
 * in SharedPreferences, sharing, the track-info dialog, setting a track as a system sound, caching
 * of remote tracks, and recreation. setUp makes AsyncTask work run inline, so a test only has to
 * drain the main looper to see a result. A test that needs its own tracks writes the playlist with
 * storePlaylist before open(), and open() must run before reopen() because reopen() reuses the
 * launcher. serve() lazily starts one local HttpServer per test, and it counts every request in
 * hits. tearDown stops that server and resets both cache-map files so cached state does not leak
 * into the next test.
 */
package com.mp3.master.kicau.burung.lengkap;

import static com.mp3.master.kicau.burung.lengkap.AppHost.click;
import static com.mp3.master.kicau.burung.lengkap.AppHost.contextMenu;
import static com.mp3.master.kicau.burung.lengkap.AppHost.groups;
import static com.mp3.master.kicau.burung.lengkap.AppHost.item;
import static com.mp3.master.kicau.burung.lengkap.AppHost.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio448547Test {
    /**
     * Package prefix used to build the playlist id, the broadcast action names and the preferences
     * file name.
     */
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    /**
     * Common prefix of the manager's broadcast actions; the receiver strips it, so only suffixes
     * such as PLAYLIST_LOADED are recorded.
     */
    private static final String MANAGER = P + "Audio448547.PlaylistManager.broadcast.";
    /**
     * Asset folder that holds the track files; it is passed as the playlist name and used to open
     * track1.wav directly.
     */
    private static final String FOLDER = "Audio448547/playlist_874716_671315_448547";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); reopen() starts the screen again from this same launcher, so a second screen
     * sees the state the first one saved.
     */
    private Activity launcher;
    private HttpServer server;
    /**
     * Counts requests to every served path, so a test can prove that a status page was fetched
     * only once.
     */
    private int hits;

    @Before
    public void setUp() {
        // With Runnable::run as the executor, each AsyncTask's background work runs at once on the
        // calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
        // Both the screen's own cache map and the shared one are reset after every test, so tracks
        // cached by one test are not seen by the next.
        AudioCacheService.putCacheMap("Audio448547_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Audio448547 open() {
        launcher = AppHost.start();
        return reopen();
    }

    private Audio448547 reopen() {
        // The screen is found by its title string in the launcher, and the result is cast, so the
        // title must map to Audio448547.
        return (Audio448547) AppHost.open(launcher, app.getString(R.string.Audio448547_activity_title));
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AudioService audio() {
        return AppHost.service(AudioService.class, false);
    }

    private static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class, false);
    }

    private static void menu(Activity screen, int id) {
        // A RoboMenuItem carrying only the id is handed straight to onOptionsItemSelected, without
        // inflating a menu; pump() then runs the work that the selection queued.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.pump();
    }

    /** Writes the list the manager's store loads, as the screen's saved playlist: a uri and a type per track. */
    private void storePlaylist(String... uriAndType) throws IOException {
        // Entries come in pairs, so a trailing odd entry is ignored; for example, three pairs give
        // n = 3 and titles "Bird 1" to "Bird 3".
        int n = uriAndType.length / 2;
        String[] uris = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = uriAndType[2 * i];
            titles[i] = "Bird " + (i + 1);
            types[i] = uriAndType[2 * i + 1];
        }
        // Descriptions are a fresh String[n], so every track's description is null; the id and
        // name match what the screen itself uses.
        Playlist stored = new Playlist.PlaylistExpander(P + "Audio448547", FOLDER)
                .addTracks(uris, titles, new String[n], types).build();
        // The screen finds this file on open and loads it instead of expanding its built-in
        // tracks.
        new Playlist.PlaylistStore(stored).save(app, "Audio448547_playlist.json");
    }

    /** Serves a body at a path on this machine; returns its URL. */
    private String serve(String path, int status, String body) throws IOException {
        // The server is bound to port 0, so the system picks a free port; later calls in the same
        // test add contexts to this server.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // The body is encoded once and reused for every request to this path, and its byte count
        // becomes the response length.
        byte[] bytes = body.getBytes("UTF-8");
        server.createContext(path, exchange -> {
            hits++;
            // Paths ending in .html are status pages and are sent as text/html; every other path
            // is sent as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // An empty body gives a length of 0, which HttpServer treats as a chunked response of
            // any length; closing the stream below ends it.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // The URL carries the port that was chosen when the server was bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is GONE or INVISIBLE yields null, which is how the tests assert that a field
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Closes the track-info dialog with OK. The platform prepares a managed dialog each time it is shown, Robolectric
     * only when it creates it: the dialog is also removed, so that the next lookup creates it again.
     */
    private static void closeInfo(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static String description(Activity screen, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the position must
        // be on screen.
        return ((TextView) list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.description)).getText().toString();
    }

    private void allowWriteSettings(boolean allowed) {
        // The WRITE_SETTINGS app-op for this uid and package is set to allowed or errored; the
        // errored mode sends the screen to the system settings prompt.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensFromTheLauncherWithItsTracksExpandedThenLoadedTheNextTime() {
        // The launcher is started and the receiver registered before the screen opens, so the
        // broadcasts from its first load are caught.
        launcher = AppHost.start();
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + action);
        }
        // An intent's categories must all be present in the filter, so this lets intents sent with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        Audio448547 screen = reopen();

        // With no saved playlist the built-in tracks are expanded; each row contributes its title
        // and its description, so three rows give six strings.
        assertEquals(Arrays.asList("Track 1", "Tone 900 Hz", "Track 2", "Tone 940 Hz", "Track 3", "Tone 980 Hz"),
                AppHost.texts(list(screen)));
        // The first open finds no saved list, expands the built-in tracks and saves them, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));
        assertEquals(app.getString(R.string.Audio448547_activity_title), screen.getSupportActionBar().getTitle());

        // Up navigation starts MainActivity and finishes this screen.
        menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        broadcasts.clear();
        // The second open finds the file the first one saved, so it loads the list without
        // expanding it again and still shows three rows.
        Audio448547 again = reopen();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, list(again).getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceAndTheControlsActOnIt() {
        Audio448547 screen = open();
        // Position 1 is the second row, Track 2; pump() lets the service start playing it.
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.pump();

        AudioService service = audio();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Advancing the main looper clock by 2000 ms lets the screen's progress updates run; the
        // progress is in milliseconds, so at least 1000 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(seekBar.getProgress() >= 1000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals("Track 3", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
        // Reporting the change as fromUser = true makes the screen seek the service, which should
        // then stand within 100 ms of 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition(), 100);

        // The foreground notification's content intent must reopen this screen.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio448547.class.getName(), reopen.getComponent().getClassName());
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuShowToastsAndColoursAndAreKept() {
        Audio448547 screen = open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // The modes live in a preferences file shared under the AudioActivity name, under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        // While shuffle is off its tint differs from the play button's; turning it on gives it the
        // same tint.
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        // Repeat cycles with each click: the first click repeats the current song and the second
        // repeats all songs, and the service follows along.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        menu(screen, R.id.repeat_mode_off);
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlayingAndRefreshSpinsUntilTheListIsExpanded() {
        Audio448547 screen = open();
        // No track has been played yet, so there is no current track to scroll to.
        menu(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A real MenuBuilder is inflated through onCreateOptionsMenu, so the refresh item exists
        // and can hold an action view.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        MenuItem refresh = options.findItem(R.id.refresh);
        // Refresh shows a spinning action view until the list has been expanded again; pump()
        // finishes that work and clears it, leaving the status at SAVED.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        AppHost.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio448547_PlaylistManager.getStatus(screen));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheTrackText() {
        Audio448547 screen = open();
        // Row 0 is played first so the menu's share has a current track to name.
        list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.pump();
        menu(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(app.getString(R.string.listening_to, "Track 1"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context entry in group 4 shares the row it was opened on, here row 2, which is Track
        // 3.
        choose(screen, 2, 4);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Track 3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTagsNoTagsAStreamAndAFailedLookup() throws Exception {
        // The stream's status page has seven comma-separated fields; for example,
        // 3,1,10,100,2,128,Morning Song is shown as 3 of 2 listeners, peak 10, max 100, 128 kbps,
        // with Morning Song as the song title.
        serve("/7.html", 200, "<html><body>3,1,10,100,2,128,Morning Song</body></html>");
        // The stream is served at /live, while its status is fetched from /7.html on the same
        // host.
        storePlaylist("track1.wav", "asset", "track2.wav", "asset", serve("/live", 200, ""), "stream");
        // Each asset file descriptor becomes the key "asset@" plus its offset, so the metadata
        // registered below is found when the screen opens track1.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio448547 screen = open();

        // Group 6 opens the track-info dialog; for an asset with tags, the title comes from the
        // playlist and the artist and year come from the tags.
        choose(screen, 0, 6);
        assertEquals("Bird 1", infoText(R.id.title_text));
        assertEquals("Kicau", infoText(R.id.artist_text));
        assertEquals("2019", infoText(R.id.year_text));
        assertNull(infoText(R.id.album_text));
        // The dialog is closed and removed before each lookup, so the next track's values are
        // filled into a freshly created dialog.
        closeInfo(screen);
        choose(screen, 1, 6);
        assertEquals("Bird 2", infoText(R.id.title_text));
        assertNull(infoText(R.id.artist_text));
        assertNull(infoText(R.id.year_text));
        closeInfo(screen);
        choose(screen, 2, 6);
        // For a stream, the title is followed by a blank line and the song title taken from the
        // status page.
        assertEquals("Bird 3\n\nMorning Song", infoText(R.id.title_text));
        assertEquals("Online\nListeners: 3 of 2\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));

        // As when the progress dialog comes back after a restart with its lookup gone.
        screen.showDialog(3);
        // The lookup's result is reported through a toast.
        AppHost.pump();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundThroughTheWriteSettingsPromptAndTheStoragePermissionAndItsRefusals() throws Exception {
        // The wav extension is given a MIME type, so the sound inserted for the track has an audio
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // The stream at port 9 is never contacted; it only serves to test the refusal for live
        // streams.
        storePlaylist("track1.wav", "asset", "http://127.0.0.1:9/live", "stream");
        allowWriteSettings(false);
        Audio448547 screen = open();

        // Group 2 asks for confirmation; its positive button starts the flow that needs the
        // write-settings permission.
        choose(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        ShadowActivity.IntentForResult settings;
        // Other activities may have been started before, so started intents are skipped until the
        // write-settings one appears.
        do {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()));
        allowWriteSettings(true);
        // Once the app-op is allowed, the result makes the screen go on to request storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        // After the grant, the track has become the default notification sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream cannot be set as the alarm sound, so only a toast results.
        choose(screen, 1, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // The ringtone item is taken while it is still offered; once the phone type is NONE the
        // menu leaves it out, but selecting the old item shows the Wi-Fi toast.
        MenuItem ringtone = item(screen, 0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(screen, 0).contains(1));
        screen.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTracksAreDownloadedPlayedCancelledDeletedAndPutRightWhenReopened() throws Exception {
        String a = serve("/birds/a.wav", 200, "RIFF-a-short-tone");
        String b = serve("/birds/b.wav", 200, "RIFF-a-short-tone");
        String c = serve("/birds/c.wav", 200, "RIFF-a-short-tone");
        storePlaylist(a, "remote", b, "remote", c, "remote");
        Audio448547 screen = open();
        // An uncached remote row offers groups 11 and 12.
        assertTrue(groups(screen, 0).containsAll(Arrays.asList(11, 12)));

        // Group 12 downloads row 0, which is then cached.
        choose(screen, 0, 12);
        assertTrue(cache().isCached(a));
        // Row 1's download is started, and while it is pending row 1 offers group 13, which
        // cancels it.
        screen.onContextItemSelected(item(screen, 1, 12));
        assertTrue(groups(screen, 1).contains(13));
        screen.onContextItemSelected(item(screen, 1, 13));
        Intent cancel;
        // Started services are skipped until the cancel intent appears; its FROM_URI extra must
        // name track b.
        do {
            cancel = shadowOf(app).getNextStartedService();
        } while (!FileDownloader.ACTION_CANCEL.equals(cancel.getAction()));
        assertEquals(b, cancel.getStringExtra(P + "extra.FROM_URI"));
        // The remaining started services are drained so later lookups start from an empty queue.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Group 11 on row 2 plays c from a downloaded copy, not as a stream.
        choose(screen, 2, 11);
        assertTrue(audio().isPlaying());
        assertEquals(c, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());

        screen = reopen();
        // A cached row's description carries the cached label.
        assertTrue(description(screen, 0).contains(app.getString(R.string.audio_list_row_cached)));
        // Group 19 deletes row 0's cached copy.
        choose(screen, 0, 19);
        assertFalse(cache().isCached(a));
        // c's file is deleted directly; opening the screen again must clear its cached flag and
        // its label.
        assertTrue(new File(cache().getPath(c)).delete());
        screen = reopen();
        assertFalse(cache().isCached(c));
        assertFalse(description(screen, 2).contains(app.getString(R.string.audio_list_row_cached)));
    }

    @Test
    public void theLaunchExtraAutoPlayTrackPlaysThatTrack() {
        launcher = AppHost.start();
        // AutoPlayTrack is a zero-based index, so 2 plays the third track.
        AppHost.launch(new Intent(app, Audio448547.class).putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Track 3", audio().getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheListPositionAndTheTrackInfoDialog() throws Exception {
        String[] tracks = new String[80];
        // There are 40 tracks cycling through track1.wav to track3.wav, enough rows for the list
        // to scroll.
        for (int i = 0; i < 40; i++) {
            tracks[2 * i] = "track" + (i % 3 + 1) + ".wav";
            tracks[2 * i + 1] = "asset";
        }
        storePlaylist(tracks);
        Audio448547 screen = open();
        list(screen).scrollToPosition(25);
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first visible row above 10 shows the scroll really took effect before the info dialog
        // is opened for that row.
        assertTrue(first > 10);
        choose(screen, first, 6);

        // The screen was opened through AppHost, so its ActivityController is read from the
        // shadow's private field to recreate it.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.recreate();
        AppHost.pump();

        Activity recreated = controller.get();
        assertTrue(recreated != screen);
        // The new instance must restore the same first visible row and show the info dialog again
        // for that track.
        assertEquals(first, ((LinearLayoutManager) list(recreated).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bird " + (first + 1), infoText(R.id.title_text));
    }

    @Test
    public void aMissingAssetShowsItsTitleAndAStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        // The status page answers 404, so the stream has no status to show.
        serve("/7.html", 404, "");
        storePlaylist("missing.wav", "asset", serve("/live", 200, ""), "stream");
        Audio448547 screen = open();

        choose(screen, 0, 6);
        assertEquals("Bird 1", infoText(R.id.title_text));
        assertNull(infoText(R.id.year_text));
        // Looking up the stream twice must give its title both times with no status section.
        for (int i = 0; i < 2; i++) {
            closeInfo(screen);
            choose(screen, 1, 6);
            assertEquals("Bird 2", infoText(R.id.title_text));
            assertNull(infoText(R.id.shoutcast_text));
        }
        // Across both lookups the server saw one request in total: the failed status page is not
        // asked for again.
        assertEquals(1, hits);
    }
}
