/*
 * Runs SetRingtoneService synchronously on an intent carrying an asset AudioItem, its folder and
 * the alarm ringtone type, then checks the result through local broadcasts and the media store.
 * setAsAlarm first registers a receiver that records each broadcast action in heard. It then runs
 * the service's intent handling on the test thread and idles the main looper, so queued broadcasts
 * are delivered before the assertions read heard.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder the track lives in; the test reads FOLDER + "/track1.wav" to get the expected
     * bytes.
     */
    private static final String FOLDER = "Audio448568/playlist_874716_671315_448568";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in arrival order. JUnit makes a new instance for each test, so the list
     * starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    private void setAsAlarm(String uri) {
        // Registers a MIME type for the .wav extension, so a lookup by that extension returns
        // audio/x-wav under Robolectric.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Lets broadcasts that carry the default category match as well; intents without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Morning", "", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // create() followed by handleIntent() runs onHandleIntent directly, so the work is done
        // before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so nothing reaches heard until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        setAsAlarm("track1.wav");
        byte[] original;
        // Reads the whole asset as the expected content; the assertion confirms that a single read
        // filled the array.
        try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav")) {
            original = new byte[in.available()];
            assertEquals(original.length, in.read(original));
        }
        // The new default alarm must resolve to a media row whose file is in the external Alarms
        // directory. That file must hold the asset's bytes, the item's title and IS_ALARM set to
        // 1.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
            assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
            assertEquals("Morning", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, heard.get(0));
    }

    @Test
    public void missingAssetSendsError() {
        // An asset that does not exist under FOLDER must make the first broadcast the error
        // action.
        setAsAlarm("missing.wav");
        assertEquals(SetRingtoneService.BROADCAST_ERROR, heard.get(0));
    }
}
