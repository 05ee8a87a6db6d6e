package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio448549Test {
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    private Activity launcher;

    /** The host answers each bind by its intent, so the playback and the cache bind each reach their own service. */
    private static void bindEachService() {
        Application app = RuntimeEnvironment.getApplication();
        Object[][] binds = {{P + "audio.action.START", AudioService.class}, {P + "audio.action.PLAY", AudioService.class},
                {P + "AudioCache.action.START", AudioCacheService.class}};
        for (Object[] bind : binds) {
            Class<? extends Service> cls = (Class<? extends Service>) bind[1];
            Intent intent = new Intent((String) bind[0], null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    AppHost.service(cls, true).onBind(intent));
        }
    }

    private Audio448549 open() {
        if (launcher == null) {
            launcher = AppHost.start();
            bindEachService();
        }
        return (Audio448549) AppHost.open(launcher, launcher.getString(R.string.Audio448549_activity_title));
    }

    private static List<String> rows(Audio448549 screen) {
        return AppHost.texts(screen.findViewById(R.id.recycler));
    }


    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Audio448549 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row and picks the context menu entry of this group. */
    private static void pick(Audio448549 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                AppHost.pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + group);
    }

    private static String sharedText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTracksThenLoadsTheSavedListAndGoesUp() throws Exception {
        Audio448549 screen = open();
        assertEquals("Kicau Burung 7", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Track 1", "Tone 1020 Hz", "Track 2", "Tone 1060 Hz", "Track 3", "Tone 1100 Hz"), rows(screen));
        File saved = screen.getFileStreamPath("Audio448549_playlist.json");
        assertTrue(saved.exists());

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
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
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(bar.getProgress() >= 2000);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio448549.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        screen.findViewById(R.id.pause).performClick();
        AppHost.pump();
        assertTrue(service.isPaused());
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
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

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
        ColorFilter off = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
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

        MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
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
        pick(screen, 1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Track 2"), sharedText(screen));
    }
}
