package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio448540Test {
    private static final String P = "com.mp3.master.kicau.burung.lengkap.";
    private static final String MANAGER = P + "Audio448540.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private Activity launcher;
    private Audio448540 screen;

    @Before
    public void setUp() {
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
        launcher = AppHost.start();
    }

    private Audio448540 open() {
        return screen = (Audio448540) AppHost.open(launcher, app.getString(R.string.Audio448540_activity_title));
    }

    private List<String> titles() {
        RecyclerView list = screen.recyclerView;
        List<String> titles = new ArrayList<>();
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

    @Test
    public void opensFromTheLauncherWithItsTracksExpandedSavedThenLoaded() throws Exception {
        open();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("Kicau Burung 1", screen.getSupportActionBar().getTitle());

        File saved = app.getFileStreamPath("Audio448540_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
        heard.clear();
        open();
        assertEquals(Arrays.asList("Track 1", "Saved 2", "Track 3"), titles());
        assertEquals("PLAYLIST_LOADED", heard.get(0));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysThroughTheServiceAndTheControlsActOnIt() {
        open();
        screen.recyclerView.getChildAt(1).performClick();
        AppHost.pump();
        AudioService service = AppHost.service(AudioService.class, false);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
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
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        AppHost.pump();
        assertTrue(service.getCurrentPosition() >= 3000);

        Notification shown = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio448540.class.getName(), reopen.getComponent().getClassName());
        option(R.id.stop);
        assertTrue(service.isStopped());
    }
}
