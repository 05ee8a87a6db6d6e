/*
 * Tests the Audio448546 screen under Robolectric, starting from the app host's launcher. The tests
 * cover opening the screen, playback through AudioService, shuffle and repeat preferences, row
 * context menu actions, track info dialogs, setting a system sound, and downloads through
 * AudioCacheService and FileDownloader. A local HttpServer from serve() answers with a status page
 * or a short WAV file. The hold and held latches let a test pause an answer mid-request, and
 * statusCode and statusRequests shape and count the status page answers. Each test starts from
 * startApp, which makes async tasks run inline so that AppHost.pump() sees their results.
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
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import androidx.test.platform.app.InstrumentationRegistry;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen Audio448546 ("Kicau Burung 5"), opened from the launcher under the app host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448546Test {
    /**
     * This text is both the launcher entry that AppHost.open picks and the action bar title the
     * first test expects.
     */
    private static final String TITLE = "Kicau Burung 5";
    /**
     * This is the asset folder of the bundled tracks; serve() reads track1.wav from it and
     * storePlaylist hands it to the expander.
     */
    private static final String FOLDER = "Audio448546/playlist_874716_671315_448546";

    private Application app;
    private Activity launcher;
    private HttpServer server;
    /** While set, the server holds each answer until it is counted down. */
    private volatile CountDownLatch hold;
    /**
     * The handler counts this down whenever a request arrives while hold is set, so a test can
     * wait until a request is in flight; only the first count has an effect.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /** The status page's HTTP code, and how often it was asked for. */
    private volatile int statusCode = 200;
    /**
     * It is atomic because the handler thread increments it and the test thread reads it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The lookups and the cache sync run at once, so their results are there when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh launcher per test, so no screen or service state carries over from an earlier
        // test.
        launcher = AppHost.start();
    }

    @After
    public void stopServer() {
        // Only serve() sets server, so tests that never serve skip this; stop(0) does not wait for
        // exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio448546 open() {
        // AppHost.open returns a plain Activity for the launcher entry matching TITLE, so it is
        // cast here.
        return (Audio448546) AppHost.open(launcher, TITLE);
    }

    /** Serves a SHOUTcast status page at /7.html and a short tone at any other path, on this machine. */
    private String serve() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // directory for the file to be found.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/track1.wav").toPath());
        // Port 0 lets the system pick a free port, which the return value reads back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // While hold is set, every request waits up to ten seconds and is then answered even
            // if hold was never counted down.
            if (hold != null) {
                held.countDown();
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the request is still answered below.
                    Thread.currentThread().interrupt();
                }
            }
            // Only the path is compared, so a query string on /7.html still counts as a status
            // request.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                statusRequests.incrementAndGet();
            }
            // The status body is fixed; showsTrackInfo… expects its fields laid out as listeners 3
            // of 5, peak 10, max 100, 128 kbps, with the last field as the song title.
            byte[] body = status ? "<html><body>3,1,10,100,5,128,Bird song</body></html>".getBytes(StandardCharsets.UTF_8) : tone;
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            // statusCode applies only to the status page, while the tone is always answered with
            // 200; the body length is sent up front.
            exchange.sendResponseHeaders(status ? statusCode : 200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stores the screen's playlist as its manager saves it: one track per (uri, type word). */
    private void storePlaylist(String... uriAndType) throws Exception {
        // The arguments come in pairs, so with an odd count the last one is dropped: five
        // arguments give n = 2.
        int n = uriAndType.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = uriAndType[2 * i];
            // Titles are numbered from 1, so the track at position 20 is "Remote 21", as the
            // recreation test expects.
            titles[i] = "Remote " + (i + 1);
            types[i] = uriAndType[2 * i + 1];
        }
        Playlist stored = new Playlist.PlaylistExpander(Audio448546.class.getName(), FOLDER)
                .addTracks(files, titles, new String[n], types).build();
        // The playlist is written under the file name the screen loads from, so the next open()
        // shows these tracks instead of the bundled ones.
        new Playlist.PlaylistStore(stored).save(app, "Audio448546_playlist.json");
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out on every call, so row views exist, and a scroll made
        // before the call takes effect.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> rows(Activity screen) {
        // These are the texts of every laid-out row, so each track adds both its title and its
        // description line.
        return AppHost.texts(list(screen));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tapRow(Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a far
        // row needs a scroll first, as in the recreation test.
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as starting the player.
        AppHost.pump();
    }

    /** Long-presses a row; the context menu shows as a list dialog. */
    private static android.app.AlertDialog longPress(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The context menu shows as a framework AlertDialog, not the support one the
        // write-settings prompt uses.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean offers(android.app.AlertDialog menu, int group) {
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their menu group id, and the first match wins.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    private static void pick(android.app.AlertDialog menu, int group) {
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // This fails the test when the menu lacks the entry, instead of clicking nothing.
        throw new AssertionError("no entry of group " + group);
    }

    /** Picks a row's context menu entry and runs what it starts. */
    private static void contextMenu(Activity screen, int position, int group) {
        pick(longPress(screen, position), group);
        AppHost.pump();
    }

    private static String shared(Activity screen) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field gives null, so assertNull in the tests means the dialog hid that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Rotation: the screen saves its state and is destroyed, and a new one is made from that state. */
    private static Audio448546 recreate(Activity screen) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        Bundle state = new Bundle();
        // The callbacks follow the system's order for a configuration change: pause, stop, save
        // state, then destroy.
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        host.callActivityOnSaveInstanceState(screen, state);
        host.callActivityOnDestroy(screen);
        // The new screen gets the same intent and the saved bundle; setup(state) runs its
        // creation, state restore and resume.
        Audio448546 next = Robolectric.buildActivity(Audio448546.class, screen.getIntent()).setup(state).get();
        AppHost.pump();
        return next;
    }

    @Test
    public void showsItsTracksThroughItsManagerAndLoadsThemWhenOpenedAgain() throws Exception {
        Audio448546 screen = open();
        assertEquals(TITLE, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals("[Track 1, Tone 780 Hz, Track 2, Tone 820 Hz, Track 3, Tone 860 Hz]", rows(screen).toString());
        // The screen saves its playlist as soon as it is first opened.
        assertEquals(PlaylistStatus.SAVED, Audio448546_PlaylistManager.readStatus(screen));

        // The home button goes to MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Opened again, it shows the saved list, not the arrays.
        File saved = new File(app.getFilesDir(), "Audio448546_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming "Track 2" in the saved JSON shows that the next screen reads the file and not
        // the bundled arrays.
        Files.write(saved.toPath(), json.replace("Track 2", "Saved track").getBytes(StandardCharsets.UTF_8));
        assertTrue(rows(open()).contains("Saved track"));
    }

    @Test
    public void playsATappedTrackAndTheControlsActOnThePlayer() {
        Audio448546 screen = open();
        tapRow(screen, 0);
        AudioService player = AppHost.service(AudioService.class, false);
        assertTrue(player.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
        // The bundled first track is five seconds long.
        assertEquals("0:05", text(screen, R.id.time_total));
        // After 2.5 s of clock time the display rounds down to 0:02, while the seek bar holds
        // milliseconds, hence the check of at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);

        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));
        // The listener is called with fromUser set, as if the user dragged to 4000 ms; the player
        // and the 0:04 label must both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppHost.pump();
        assertEquals("0:04", text(screen, R.id.time_current));
        assertEquals(4000, player.getCurrentPosition());

        Notification notification = shadowOf(player).getLastForegroundNotification();
        // The foreground notification's content intent must reopen this screen.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio448546.class.getName(), reopen.getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertTrue(player.isStopped());
        // Stopping the player resets the current time label.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptInThePreferences() {
        Audio448546 screen = open();
        SharedPreferences prefs = app.getSharedPreferences("com.mp3.master.kicau.burung.lengkap.AudioActivity", 0);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button's color filter serves as the "on" tint; an indicator with the same
        // filter counts as active.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(on, shuffle.getColorFilter());

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(on, shuffle.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(on, shuffle.getColorFilter());

        click(screen, R.id.indicator_repeat);
        // The repeat button cycles through current song, all songs and off, with a toast for each
        // step and the icon tint following.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertNotEquals(on, repeat.getColorFilter());
        // The menu sets the repeat mode directly, whatever step the button cycle is at.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void goesToTheCurrentTrackAndShowsTheSpinnerWhileRefreshing() {
        Audio448546 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Toolbar bar = (Toolbar) screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows a progress bar while the refresh task is pending, and pump() runs
        // it, which clears the view.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        AppHost.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio448546_PlaylistManager.readStatus(screen));
        // Six texts means three tracks, each with a title and a description row.
        assertEquals(6, rows(screen).size());
    }

    @Test
    public void sharesTheTrackFromTheMenuAndTheContextMenu() {
        Audio448546 screen = open();
        tapRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 1", shared(screen));
        // The same share text comes from a context menu entry on another row, without playing that
        // row.
        contextMenu(screen, 1, 4);
        assertEquals("Listening to Track 2", shared(screen));
    }

    @Test
    public void showsTrackInfoOfTaggedAndUntaggedAssetsAndOfAStream() throws Exception {
        // The host's metadata reader knows the tags of the first bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Burung");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        afd.close();
        Audio448546 screen = open();

        // The title comes from the playlist, while artist, album and year come from the metadata
        // registered above.
        contextMenu(screen, 0, 6);
        Dialog info = trackInfo();
        assertEquals("Track 1", shown(info, R.id.title_text));
        assertEquals("Kicau", shown(info, R.id.artist_text));
        assertEquals("Burung", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));

        // Untagged, on a screen opened again (the host prepares a managed dialog only when it makes it).
        screen = open();
        contextMenu(screen, 1, 6);
        info = trackInfo();
        assertEquals("Track 2", shown(info, R.id.title_text));
        // The untagged track hides its artist field but shows the playlist description.
        assertNull(shown(info, R.id.artist_text));
        assertEquals("Tone 820 Hz", shown(info, R.id.description_text));

        // Nothing to look up: the lookup fails with a toast.
        screen.showDialog(3);
        AppHost.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The stream track points at the local server, whose status page supplies the song title
        // and listener figures.
        storePlaylist(serve() + "stream", "stream");
        screen = open();
        contextMenu(screen, 0, 6);
        info = trackInfo();
        assertEquals("Remote 1\n\nBird song", shown(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 of 5\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));
    }

    /** Whether the user lets the app write system settings. */
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // The mode is set on the AppOps shadow, which answers the screen's check of whether the
        // app may write system settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsASoundThroughTheWriteSettingsPromptAndTheStoragePermission() throws Exception {
        // With writing refused, the context menu action must first ask through a prompt.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio448546 screen = open();
        contextMenu(screen, 0, 2);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // The prompt's positive button sends the user to the system page for this permission.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Writing is allowed before the result arrives, so the screen's check after returning
        // passes and it goes on to the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
        // After both grants, a default notification sound has been set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesALiveStreamAndARingtoneWithoutTelephony() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 9 is never contacted here; the test only needs the track types.
        storePlaylist("http://127.0.0.1:9/stream", "stream", "http://127.0.0.1:9/one.wav", "remote");
        Audio448546 screen = open();
        contextMenu(screen, 0, 3);
        // A stream row is refused as an alarm with a toast, before any permission or download.
        assertEquals("A live stream cannot be set as " + screen.getString(R.string.alarm_sound), ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The menu is opened while telephony is still present, so the ringtone entry is listed;
        // telephony is then removed before picking it.
        android.app.AlertDialog menu = longPress(screen, 1);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, 1);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened after telephony is gone no longer offers that entry.
        assertFalse(offers(longPress(screen, 1), 1));
    }

    @Test
    public void playsTheTrackGivenByTheLaunchExtra() {
        ListView titles = AppHost.launcherList(launcher);
        int index = Arrays.asList(app.getResources().getStringArray(R.array.screen_titles)).indexOf(TITLE);
        // Clicking the launcher row yields the screen's real start intent, to which the extra is
        // added.
        titles.performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("AutoPlayTrack", 2);
        Activity screen = AppHost.launch(intent);
        assertTrue(AppHost.service(AudioService.class, false).isPlaying());
        // The extra is a zero-based index, so 2 plays the third track.
        assertEquals("Track 3", text(screen, R.id.track_title));
    }

    @Test
    public void recreationKeepsTheListPositionAndTheOpenTrackInfo() throws Exception {
        String[] many = new String[60];
        // The index steps by two, filling a URI and its type word per pass: 30 remote tracks.
        for (int i = 0; i < 60; i += 2) {
            many[i] = "http://127.0.0.1:9/" + i + ".wav";
            many[i + 1] = "remote";
        }
        storePlaylist(many);
        Audio448546 screen = open();
        LinearLayoutManager layout = (LinearLayoutManager) list(screen).getLayoutManager();
        layout.scrollToPositionWithOffset(20, 0);
        // Lays the list out again so the scroll takes effect before row 20 is long-pressed.
        list(screen);
        contextMenu(screen, 20, 6);
        assertEquals("Remote 21", shown(trackInfo(), R.id.title_text));

        Audio448546 next = recreate(screen);
        // The restored screen must scroll back to the same first row and reopen the track info
        // dialog.
        assertEquals(20, ((LinearLayoutManager) list(next).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Remote 21", shown(trackInfo(), R.id.title_text));
    }

    @Test
    public void downloadsPlaysAndDeletesRemoteTracksAndSyncsTheirStatesWhenOpenedAgain() throws Exception {
        String base = serve();
        storePlaylist(base + "one.wav", "remote", base + "two.wav", "remote");
        Audio448546 screen = open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class, false);

        // By the time pump() returns, the download has finished and the cache item is pinned.
        contextMenu(screen, 0, 12);
        File one = new File(cache.getPath(base + "one.wav"));
        assertTrue(one.exists());
        assertTrue(cache.getItem(base + "one.wav").pinned);

        contextMenu(screen, 1, 11);
        AudioService player = AppHost.service(AudioService.class, false);
        assertTrue(player.isPlaying());
        // Playing a downloaded track uses the cached copy instead of streaming the URI.
        assertFalse(player.isStreaming());
        assertEquals("Remote 2", text(screen, R.id.track_title));
        // Downloaded tracks get an extra row text, so the row list shows their offline state.
        assertEquals("[Remote 1, Available offline, Remote 2, Available offline]", rows(screen).toString());

        contextMenu(screen, 0, 19);
        // This entry removes the cached file and unpins the item.
        assertFalse(one.exists());
        assertFalse(cache.getItem(base + "one.wav").pinned);

        // The second copy goes missing while the screen is away; opened again, the sync marks it.
        assertTrue(new File(cache.getPath(base + "two.wav")).delete());
        screen = open();
        assertFalse(cache.getItem(base + "two.wav").pinned);
        assertFalse(rows(screen).contains("Available offline"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // hold is set before serving, so the download request blocks in the server.
        hold = new CountDownLatch(1);
        String uri = serve() + "one.wav";
        storePlaylist(uri, "remote");
        Audio448546 screen = open();
        pick(longPress(screen, 0), 12);
        Intent download = shadowOf(app).getNextStartedService();
        // The started download service is run by hand so the test controls its start ids and its
        // destruction.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Waits until the download request has reached the server.
        assertTrue(held.await(10, TimeUnit.SECONDS));

        pick(longPress(screen, 0), 13);
        // The cancel request from the menu goes to the same service instance as its second start.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        hold.countDown();
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        AppHost.pump();
        // The cancelled download ends in the CANCELLED state rather than completed or failed.
        assertEquals(CacheItem.CacheItemState.CANCELLED, AppHost.service(AudioCacheService.class, false).getItem(uri).state);
    }

    @Test
    public void aStreamWhosePageFailsIsNotAskedAgainAndAnUnreadableAssetStillShowsItsTitle() throws Exception {
        statusCode = 404;
        // missing.wav is an asset type with no file behind it.
        storePlaylist(serve() + "stream", "stream", "missing.wav", "asset");
        Audio448546 screen = open();
        contextMenu(screen, 0, 6);
        Dialog info = trackInfo();
        assertEquals("Remote 1", shown(info, R.id.title_text));
        // The failed status page hides the listener figures but leaves the playlist title.
        assertNull(shown(info, R.id.shoutcast_text));
        info.dismiss();
        contextMenu(screen, 0, 6);
        // Opening the info again does not ask the server a second time after a failure.
        assertEquals(1, statusRequests.get());

        screen = open();
        contextMenu(screen, 1, 6);
        // The unreadable asset still shows its playlist title in a new screen's dialog.
        assertEquals("Remote 2", shown(trackInfo(), R.id.title_text));
    }
}
