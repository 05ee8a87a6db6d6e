package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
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
}
