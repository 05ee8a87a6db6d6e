/*
 * Holds an ordered track list with a cursor, repeat and shuffle modes, and two nested helpers.
 * PlaylistExpander gathers tracks from resource arrays and builds a Playlist; PlaylistStore writes
 * one to an app-private JSON file and reads it back. next() and previous() walk the play order:
 * list order in SEQUENTIAL mode, the shuffled order array in SHUFFLE mode. The cursor is an item
 * index, so reshuffling changes what comes next but not the current track.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) and a play order for shuffle. Screens, their
 * adapter and the audio service may share one instance. Persisted only through PlaylistStore.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /**
   * Why the cursor moves on: a user's command, or the end of the current track.
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public enum ExpandMode { AUTOMATIC }

  /** The owner screen's class name. */
  public String id;
  public String name;
  /** Assets sub-folder of the bundled tracks. */
  public String folder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /** The audio service's state, copied in by the screens so the list can mark the playing row. */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public String description;
  public String category;
  public String author;
  public String artwork;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; next() under OFF past the end sets it back to this.
   */
  private int currentIndex = -1;
  /** Play order used in SHUFFLE mode: a permutation of the item indexes. */
  private int[] order;

  Playlist(String id, String name) {
    this.id = id;
    this.name = name;
    // The assets folder defaults to the name; callers can change it afterwards.
    this.folder = name;
  }

  /**
   * Kept for the screens' service sync, which calls it first; a playlist holds no shared state to check.
   */
  public static void checkConsistency() {
  }

  /**
   * A list is expanded by its manager when both arrays hold the same, non-zero number of tracks.
   */
  public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
    Resources r = ctx.getResources();
    String[] types = r.getStringArray(trackTypesResId);
    String[] files = r.getStringArray(trackFilesResId);
    // Three types and three files give true; 0 and 0, or 3 and 2, give false.
    return types.length > 0 && types.length == files.length;
  }

  public int size() { return items.size(); }

  public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

  public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

  public int getCurrentIndex() { return currentIndex; }

  /**
   * No range check: any int is stored, and an out-of-range one makes getCurrentItem return null.
   */
  public void setCurrentIndex(int index) { currentIndex = index; }

  public AudioItem getCurrentItem() { return getItem(currentIndex); }

  public boolean isCurrentIndex(int index) { return index == currentIndex; }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) return i;
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    if (uri == null) return -1;
    for (int i = 0; i < items.size(); i++) {
      if (uri.equals(items.get(i).uri)) return i;
    }
    return -1;
  }

  /**
   * Null-safe: a playlist with the same id counts as the same list.
   */
  public boolean hasSameId(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  public boolean isSameInstance(Object other) { return this == other; }

  /**
   * Makes a new random play order; the list itself keeps its order.
   */
  public void shuffle() {
    // Collections.shuffle uses its default random source, so each call gives a new permutation; an
    // empty list gets an empty order.
    List<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) indexes.add(i);
    Collections.shuffle(indexes);
    order = new int[indexes.size()];
    for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
  }

  /**
   * Moves the cursor to the next track in play order. ONE_TRACK stays on the track when it completed;
   * past the end ALL_TRACKS and ONE_TRACK wrap, OFF leaves no current track (-1).
   */
  public void next(AdvanceReason reason) {
    int count = items.size();
    if (count == 0) {
      currentIndex = -1;
      return;
    }
    // Only an end-of-track advance repeats one track; a MANUAL next still moves on.
    if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) return;
    // A cursor of -1 has position -1, so next() from no track starts at position 0. With SHUFFLE,
    // order [2,0,1] and cursor 0: position 1, next position 2, new cursor 1.
    int pos = positionOf(currentIndex) + 1;
    if (pos >= count) {
      // SEQUENTIAL with 3 tracks and cursor 2: position 3 is past the end, so OFF gives -1 while
      // ONE_TRACK and ALL_TRACKS go to index 0.
      if (repeatMode == RepeatMode.OFF) {
        currentIndex = -1;
        return;
      }
      pos = 0;
    }
    currentIndex = indexAt(pos);
  }

  /**
   * Moves the cursor to the previous track in play order; before the first, OFF stays on the first and
   * the other modes wrap to the last.
   */
  public void previous() {
    int count = items.size();
    if (count == 0) {
      currentIndex = -1;
      return;
    }
    // From -1 the position is -2, which lands on the first track under OFF and on the last
    // otherwise.
    int pos = positionOf(currentIndex) - 1;
    if (pos < 0) pos = (repeatMode == RepeatMode.OFF ? 0 : count - 1);
    currentIndex = indexAt(pos);
  }

  /**
   * In SHUFFLE mode, a list that has no order for its items yet (its mode was set after it was built) gets one.
   */
  private int indexAt(int pos) {
    if (shuffleMode != ShuffleMode.SHUFFLE) return pos;
    // A missing order, or one sized for a different item count, is rebuilt, which replaces the
    // whole play order.
    if (order == null || order.length != items.size()) shuffle();
    return order[pos];
  }

  private int positionOf(int index) {
    for (int pos = 0; pos < items.size(); pos++) {
      if (indexAt(pos) == index) return pos;
    }
    return -1;
  }

  /**
   * An item added after shuffling is outside the order until indexAt sees the size mismatch and
   * reshuffles.
   */
  void add(AudioItem item) { items.add(item); }

  /**
   * Builds a playlist: a screen sets id, name and modes (and fromResources for a fixed list); a manager
   * passes (id, name), copies the metadata and adds the tracks of the resource arrays.
   */
  public static class PlaylistExpander {
    public String id;
    public String name;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String category;
    public String author;
    public String artwork;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Uses PlaylistStore's states: PENDING before any tracks, RUNNING while adding, DONE after
     * build, CANCELLED after cancel(). Volatile, so a cancel from another thread is seen by the
     * loop in addTracks.
     */
    private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

    /**
     * This constructor leaves id and name null until the screen sets them.
     */
    public PlaylistExpander(Context ctx) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
      Resources r = ctx.getResources();
      // Every array is read by index, so entry i of titles, descriptions and types belongs to file
      // i.
      return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
          r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
    }

    /**
     * One track per file; a title, description or type word missing from a shorter array is null.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (state == PlaylistStore.StoreState.PENDING) state = PlaylistStore.StoreState.RUNNING;
      // The cancel check runs before each track, so adding stops within one track; tracks already
      // added stay.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        tracks.add(new AudioItem(files[i], word(titles, i), word(descriptions, i), AudioItem.Type.parse(word(trackTypes, i))));
      }
      return this;
    }

    private static String word(String[] words, int i) { return i < words.length ? words[i] : null; }

    /**
     * Returns null when cancelled.
     */
    public Playlist build() {
      if (isCancelled()) return null;
      Playlist playlist = new Playlist(id, name);
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.description = description;
      playlist.category = category;
      playlist.author = author;
      playlist.artwork = artwork;
      for (AudioItem item : tracks) playlist.add(item);
      // Shuffling after all items are in sizes the order to the full list, so indexAt need not
      // rebuild it.
      if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
      state = PlaylistStore.StoreState.DONE;
      return playlist;
    }

    public void cancel() { state = PlaylistStore.StoreState.CANCELLED; }

    public boolean isCancelled() { return state == PlaylistStore.StoreState.CANCELLED; }

    public boolean isPending() { return state == PlaylistStore.StoreState.PENDING; }

    public boolean isRunning() { return state == PlaylistStore.StoreState.RUNNING; }
  }

  /**
   * Saves a playlist with the time of saving to an app-private JSON file, and loads it back: load reads
   * the file and its timestamp, toPlaylist then builds the list. A cancelled or unreadable file ends
   * load without an exception (isCancelled / isFailed); a missing file throws FileNotFoundException.
   */
  public static class PlaylistStore {

    public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread to stop a load. */
    public volatile StoreState state = StoreState.PENDING;
    /** Milliseconds when the playlist was saved. */
    public long timestamp;

    private Playlist playlist;
    /**
     * playlist is set by the one-argument constructor and read only by save; json is set by load
     * and read by toPlaylist.
     */
    private JSONObject json;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context ctx, String filename) throws IOException {
      state = StoreState.RUNNING;
      StringBuilder text = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(filename), "UTF-8"));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          // A cancel between lines returns at once; state stays CANCELLED and json keeps its
          // earlier value, null on a first load.
          if (isCancelled()) return;
          text.append(line).append('\n');
        }
      } finally {
        reader.close();
      }
      try {
        json = new JSONObject(text.toString());
        // A missing or non-numeric timestamp fails like bad JSON, leaving json null and state
        // FAILED.
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        e.printStackTrace();
        json = null;
        state = StoreState.FAILED;
        return;
      }
      // Keeps a CANCELLED state set during parsing; otherwise marks DONE.
      finish();
    }

    /**
     * Needs a load that ended DONE; otherwise json is null on a first load and this throws
     * NullPointerException. A missing playlist or items key, or an item without type, becomes an
     * IOException. An unknown type name makes valueOf throw IllegalArgumentException, which is not
     * wrapped. Modes are not stored, so the result is SEQUENTIAL and OFF with no current track.
     */
    public Playlist toPlaylist(Context ctx) throws IOException {
      try {
        JSONObject p = json.getJSONObject("playlist");
        // optString with a null default gives null for absent keys, and save leaves null fields
        // out because JSONObject.put drops a key put with null.
        Playlist result = new Playlist(p.optString("id", null), p.optString("name", null));
        result.description = p.optString("description", null);
        result.category = p.optString("category", null);
        result.author = p.optString("author", null);
        result.artwork = p.optString("artwork", null);
        JSONArray items = p.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject o = items.getJSONObject(i);
          AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
              o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          result.add(item);
        }
        return result;
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    public void save(Context ctx, String filename) throws IOException {
      state = StoreState.RUNNING;
      String text;
      try {
        JSONArray items = new JSONArray();
        // Only an instance made with a Playlist can save; playlist is null otherwise.
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("artist", item.artist).put("album", item.album)
              .put("year", item.year).put("type", item.type.name()));
        }
        JSONObject p = new JSONObject().put("id", playlist.id).put("name", playlist.name)
            .put("description", playlist.description).put("category", playlist.category)
            .put("author", playlist.author).put("artwork", playlist.artwork).put("items", items);
        // Taken at save time, before the write; a later load reads it back.
        timestamp = System.currentTimeMillis();
        // Modes, folder and the cursor are not among the saved fields.
        text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
      } catch (JSONException e) {
        throw new IOException(e);
      }
      OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      finish();
    }

    private void finish() {
      // A cancel that arrives during the work is kept, so callers can tell it from success.
      if (state != StoreState.CANCELLED) state = StoreState.DONE;
    }

    public boolean isCancelled() { return state == StoreState.CANCELLED; }

    public boolean isFailed() { return state == StoreState.FAILED; }

    public boolean isPending() { return state == StoreState.PENDING; }

    public boolean isRunning() { return state == StoreState.RUNNING; }
  }
}
