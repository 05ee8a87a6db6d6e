/*
 * Starts the app through AppHost and checks that its launcher list holds nine entries, that entry
 * 7 shows the Audio448568 screen's title string, and that clicking that entry starts the
 * Audio448568 activity.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheNineScreensAndOpensThePickedOne() {
        Activity launcher = AppHost.start();
        ListView list = AppHost.launcherList(launcher);
        assertEquals(9, list.getCount());
        assertEquals(launcher.getString(R.string.Audio448568_activity_title), list.getItemAtPosition(7));

        // Robolectric records the started intent instead of running it, so the target class is
        // read back from the launcher's shadow.
        list.performItemClick(null, 7, 7);
        assertEquals("com.mp3.master.kicau.burung.lengkap.Audio448568",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
