/*
 * Drives Audio448540_PlaylistManager by calling onHandleIntent directly with LOAD, EXPAND and SAVE
 * action intents, and records every local broadcast it answers with. The playlist lives in two
 * places: the manager's static slot, read and replaced through getPlaylist and setPlaylist, and a
 * JSON file under the app's files directory. Loading tests first expand and save so that a file
 * exists. They then clear the static slot so that only the file can supply the tracks.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manager protocol, through intents to Audio448540_PlaylistManager (the nine differ only in names).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448540PlaylistManagerTest {
  /**
   * Action, broadcast and extra names are these prefixes followed by a bare name such as LOAD or
   * STATUS.
   */
  private static final String ACTION = "com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.action.";
  private static final String BROADCAST = "com.mp3.master.kicau.burung.lengkap.Audio448540.PlaylistManager.broadcast.";
  private static final String EXTRA = "com.mp3.master.kicau.burung.lengkap.PlaylistManager.extra.";
  private static final String FILE = "Audio448540_playlist.json";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The receiver fills this list on the main looper. Send clears it first, so it holds only the
   * answers to one intent.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(BROADCAST + b);
    }
    // A filter must list every category a broadcast carries, so adding the default one keeps
    // broadcasts sent with it matching.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
    }, filter);
  }

  private Intent send(Intent intent) {
    broadcasts.clear();
    // Calling onHandleIntent on the test thread runs the work at once instead of on the service's
    // worker. LocalBroadcastManager delivers through the main looper, which is why the looper is
    // idled before the list is read.
    Robolectric.buildService(Audio448540_PlaylistManager.class).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    // The last broadcast is the final answer, such as SAVED after EXPANDED. With no broadcast at
    // all, this index is -1 and the get throws.
    return broadcasts.get(broadcasts.size() - 1);
  }

  private Intent load(long maxAge) {
    // The 86400000 ms the callers pass is one day: 24 * 60 * 60 * 1000.
    return send(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
  }

  private static String[] uris(Playlist p) {
    String[] uris = new String[p.size()];
    for (int i = 0; i < uris.length; i++) uris[i] = p.getUri(i);
    return uris;
  }

  private void expandAndSave() {
    // The skeleton carries only an id and a name; the EXPAND intent supplies the tracks from the
    // four resource arrays.
    Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
    skeleton.id = "com.mp3.master.kicau.burung.lengkap.Audio448540";
    skeleton.name = "Audio448540/playlist_874716_671315_448540";
    Audio448540_PlaylistManager.setPlaylist(skeleton.build());
    send(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448540_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448540_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448540_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448540_track_types));
  }

  @Test
  public void expandBuildsTheTracksInOrderAndSavesThem() {
    expandAndSave();
    // Asking to save after expanding gives two broadcasts, in this order.
    assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
    Playlist p = Audio448540_PlaylistManager.getPlaylist();
    assertArrayEquals(context.getResources().getStringArray(R.array.Audio448540_track_files), uris(p));
    assertEquals(context.getResources().getStringArray(R.array.Audio448540_track_titles)[1], p.getItem(1).title);
    // The name given to the skeleton comes back as the playlist's folder.
    assertEquals("Audio448540/playlist_874716_671315_448540", p.folder);
    assertTrue(new File(context.getFilesDir(), FILE).isFile());
  }

  @Test
  public void loadOfAFreshFileGivesTheSameTracks() {
    expandAndSave();
    String[] saved = uris(Audio448540_PlaylistManager.getPlaylist());
    // Emptying the static slot means the tracks compared below can only come from the saved file.
    Audio448540_PlaylistManager.setPlaylist(null);

    Intent result = load(86400000L);
    assertEquals(BROADCAST + "PLAYLIST_LOADED", result.getAction());
    assertEquals(PlaylistStatus.FRESH, Audio448540_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    assertArrayEquals(saved, uris(Audio448540_PlaylistManager.getPlaylist()));
  }

  @Test
  public void aStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
    // Nothing has saved the file yet in this test, so the first load finds none.
    Intent result = load(86400000L);
    assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
    assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

    expandAndSave();
    File file = new File(context.getFilesDir(), FILE);
    // The \A delimiter makes the Scanner return the whole file as one token.
    JSONObject json = new JSONObject(new Scanner(file, "UTF-8").useDelimiter("\\A").next());
    // A timestamp two days back is older than the one-day maximum passed to load, so the otherwise
    // valid file counts as stale.
    json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
    FileOutputStream out = new FileOutputStream(file);
    out.write(json.toString().getBytes("UTF-8"));
    out.close();

    result = load(86400000L);
    assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
    assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

    // Opening the stream without writing leaves a zero-byte file, which exists but holds no JSON
    // to read.
    new FileOutputStream(file).close();
    result = load(86400000L);
    assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", result.getAction());
    assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void aFailingSaveReportsErrorSaving() {
    expandAndSave();
    // A directory under the target name makes opening it as a file for writing throw, and the
    // manager answers with an ERROR broadcast.
    new File(context.getFilesDir(), "unwritable.json").mkdirs();
    Intent result = send(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "unwritable.json"));
    assertEquals(BROADCAST + "ERROR", result.getAction());
    assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
  }
}
