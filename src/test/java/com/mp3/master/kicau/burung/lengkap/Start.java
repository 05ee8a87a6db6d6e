/*
 * A single test used as an entry point rather than as a check: it launches the app through
 * AppHost, saves a screenshot and the launcher list's texts, and can do the same for one chosen
 * screen. NATIVE graphics mode is what makes Robolectric render real pixels for the screenshots.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Activity;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the host here (README): writes target/launcher.png and target/launcher.txt; given
 * -Dscreen=TITLE it opens that screen and writes target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Activity launcher = AppHost.start();
        AppHost.screenshot(launcher, "launcher");
        Files.write(Paths.get("target/launcher.txt"), AppHost.texts(AppHost.launcherList(launcher)));
        // A missing or empty property skips the second screen entirely.
        String title = System.getProperty("screen");
        if (title != null && !title.isEmpty()) {
            Activity screen = AppHost.open(launcher, title);
            AppHost.screenshot(screen, "screen");
            // Files.write does not create target/, so that directory must already exist or this
            // line throws.
            Files.write(Paths.get("target/screen.txt"), AppHost.texts(screen.findViewById(android.R.id.content)));
        }
    }
}
