package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio448545Test {
    private Activity launcher;

    private Audio448545 open() {
        launcher = AppHost.start();
        return (Audio448545) AppHost.open(launcher, RuntimeEnvironment.getApplication().getString(R.string.Audio448545_activity_title));
    }

    @Test
    public void opensWithItsTracks() throws Exception {
        Audio448545 screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println(AppHost.texts(list));
        System.out.println(screen.getSupportActionBar().getTitle());
        System.out.println(Audio448545_PlaylistManager.loadStatus(screen));
        System.out.println(new File(screen.getFilesDir(), "Audio448545_playlist.json").exists());
        AppHost.screenshot(screen, "audio448545");
    }
}
