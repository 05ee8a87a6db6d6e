/*
 * Runs AssetMetadataTask over an asset's file descriptor and checks what its callback receives.
 * That is a TrackInfo holding the artist, album and year tags the shadow retriever was given for
 * that source, or null when there are none. The read helper waits for the background step, then
 * drains the main looper so the callback has run before the assertions.
 */
package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
    /**
     * A one-element array lets the callback lambda store its result, since a captured local could
     * not be reassigned.
     */
    private final TrackInfo[] heard = new TrackInfo[1];

    private AssetFileDescriptor openTrack(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio448568/playlist_874716_671315_448568/" + name);
    }

    private void read(AssetFileDescriptor afd) throws Exception {
        // Seeding a non-null value means a null afterwards can only have come from the callback.
        heard[0] = new TrackInfo();
        new AssetMetadataTask(info -> heard[0] = info).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfAnAssetReachTheCallback() throws Exception {
        AssetFileDescriptor afd = openTrack("track1.wav");
        // The shadow retriever answers by data source, so the tags are keyed by the descriptor,
        // offset and length of this asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Burung");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        read(afd);
        assertEquals("Kicau", heard[0].artist);
        assertEquals("Burung", heard[0].album);
        assertEquals("2019", heard[0].year);
    }

    @Test
    public void assetWithoutTagsGivesNull() throws Exception {
        read(openTrack("track2.wav"));
        assertNull(heard[0]);
    }
}
