package com.mp3.master.kicau.burung.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
    private final TrackInfo[] heard = new TrackInfo[1];

    private AssetFileDescriptor openTrack() throws Exception {
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, 64) {
            @Override
            public void close() {
                // Closing a descriptor under Robolectric on JDK 17 needs java.io opened to it.
            }
        };
    }

    private void read(AssetFileDescriptor afd) throws Exception {
        heard[0] = new TrackInfo();
        new AssetMetadataTask(info -> heard[0] = info).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfAnAssetReachTheCallback() throws Exception {
        AssetFileDescriptor afd = openTrack();
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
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
        read(openTrack());
        assertNull(heard[0]);
    }
}
