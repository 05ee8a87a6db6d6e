/*
 * Builds a four-row playlist whose rows differ in cache state, type and playback, binds it to
 * PlaylistAdapter inside a laid-out RecyclerView, and checks which context-menu groups each row
 * offers. It also checks one row's description text and the playing row's indicator. The cache map
 * is put into AudioCacheService's static store before the adapter is built and removed at the end,
 * so it does not carry over into other tests.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

  /**
   * Asks the child view at position to fill a fresh context menu and returns the items' group ids
   * in menu order; it only works after layout, since getChildAt gives null for rows that have no
   * view.
   */
  private static List<Integer> groups(RecyclerView list, int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
    list.getChildAt(position).createContextMenu(menu);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
    return groups;
  }

  @Test
  public void theMenuOffersThePlayAndCacheActionsThatFitEachRow() {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AudioCacheMap map = new AudioCacheMap(null);
    map.setCached("http://127.0.0.1/kept.mp3", true);
    map.setStatus("http://127.0.0.1/queued.mp3", CacheItem.CacheItemState.QUEUED);
    // Rows are expected to reflect this map: "kept" is cached, "queued" is QUEUED, and "new" has
    // no entry.
    AudioCacheService.putCacheMap("MainActivity_cache.dat", map);
    String[] files = {"http://127.0.0.1/kept.mp3", "http://127.0.0.1/queued.mp3", "http://127.0.0.1/new.mp3", "track1.wav"};
    Playlist playlist = new Playlist.PlaylistExpander("id", "name")
        .addTracks(files, files, new String[] {"Kept", "", "", ""}, new String[] {"remote", "remote", "remote", "asset"}).build();
    // Row 3 (the asset) becomes the playing row, which is why its menu groups differ and only its
    // indicator is expected to be visible.
    playlist.setCurrentIndex(3);
    playlist.playbackState = AudioService.PlaybackState.Playing;

    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new PlaylistAdapter(activity, position -> { }, (ContextMenu menu, int position) -> { },
        playlist, R.layout.audio_list_row_audio448540));
    // Without an explicit measure and layout the RecyclerView creates no child views; 2000 px of
    // height leaves room for all four rows.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);

    // Expected groups: cached row 14, 15, 19; queued row 14, 13; uncached remote row 14, 11, 12;
    // playing asset row 16, 17, 18.
    assertEquals(Arrays.asList(14, 15, 19), groups(list, 0));
    assertEquals(Arrays.asList(14, 13), groups(list, 1));
    assertEquals(Arrays.asList(14, 11, 12), groups(list, 2));
    assertEquals(Arrays.asList(16, 17, 18), groups(list, 3));
    assertEquals("Kept · Available offline", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
    assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.indicator).getVisibility());
    // Clears the static entry so later tests start without this map.
    AudioCacheService.putCacheMap("MainActivity_cache.dat", null);
  }
}
