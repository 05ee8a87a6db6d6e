/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type extras and calls setSound. setSound opens the source and picks the shared
 * folder and media store flag for the type. Below Android Q it writes the copy to a file path;
 * from Q on it writes through the media store entry. It then makes the entry the default sound.
 * Any IOException or RuntimeException along the way ends in an ERROR broadcast instead of a crash.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound: copies it into
 * the shared folder for that kind of sound, registers the copy in the media store and makes it
 * the default. Broadcasts RINGTONE_SET when done, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mp3.master.kicau.burung.lengkap.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        try {
            // Without a type extra the track becomes the ringtone.
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // An intent that carries a category matches only filters listing it, so receivers of these
        // broadcasts must add CATEGORY_DEFAULT to their filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the item (an asset under the folder, else its file or remote address), copies it and
     * makes the copy the default sound of the given RingtoneManager type.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        boolean asset = item.isAsset();
        // The folder prefixes only asset paths. For example, folder "birds" and uri "track1.wav"
        // give "birds/track1.wav"; a null or empty folder leaves the uri as it is.
        String path = asset && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        // The stream is opened before the try below, whose finally closes it on every path once it
        // is open.
        InputStream in = asset ? getAssets().open(path) : item.isRemote() ? new URL(path).openStream() : new FileInputStream(path);
        // Any type other than alarm or notification goes to the ringtones folder, matching the
        // flag column chosen below.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Every bundled playlist has a track1.wav, so an asset's copy is named after its whole path.
        String name = asset ? path.replace('/', '_') : Uri.parse(path).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // The flag column follows the same three-way choice as the folder, so the copy is listed
        // under the right kind of sound.
        values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the shared folder when it doesn't exist yet.
                file.getParentFile().mkdirs();
                // copy closes the file stream itself.
                copy(in, new FileOutputStream(file));
                // Before Q the media store locates the copy through this absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // The media store places the file in the shared folder, and the copy is written through it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert fails nothing is written; the input is still closed, and the null
                // uri below ends in an IOException.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            }
        } finally {
            in.close();
        }
        if (uri == null) {
            throw new IOException("Could not register " + name);
        }
        // Writing the default sound is a system setting, so it needs the write-settings
        // permission; without it the SecurityException is caught and ends in ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; only the n bytes actually read are
            // written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes the output even when reading fails; the input belongs to the caller.
            out.close();
        }
    }
}
