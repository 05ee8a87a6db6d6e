/*
 * Tests that an AudioItem keeps its fields through a Parcel and that Playlist navigation follows
 * the shuffle and repeat modes. Playlists are built from asset tracks named track0.wav, track1.wav
 * and so on.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * The same array serves as the uri, title and description arguments, so each track's uri is
   * "track" + i + ".wav".
   */
  private static Playlist playlist(int size) {
    String[] files = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "track" + i + ".wav";
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("id", "name").addTracks(files, files, files, types).build();
  }

  @Test
  public void audioItemSurvivesAParcel() {
    AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.Type.parse("stream"));
    item.artist = "artist";
    item.year = "2001";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // The parcel must be rewound to position 0 after writing, or createFromParcel would read from
    // the end.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    parcel.recycle();

    assertTrue(copy.isSameAs(item));
    assertTrue(copy.type.isLiveStream());
    assertEquals("A stream", copy.description);
    assertEquals("artist", copy.artist);
    assertEquals("2001", copy.year);
  }

  @Test
  public void shuffleKeepsEveryItem() {
    Playlist p = playlist(12);
    // With ALL_TRACKS, twelve manual steps over twelve shuffled tracks must reach every index once
    // and never -1. getUri(i) still gives the original order afterwards, so shuffling changes only
    // the play order, not the stored items.
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Set<Integer> played = new HashSet<>();
    for (int i = 0; i < 12; i++) {
      p.next(Playlist.AdvanceReason.MANUAL);
      played.add(p.getCurrentIndex());
    }
    assertEquals(12, played.size());
    assertFalse(played.contains(-1));
    for (int i = 0; i < 12; i++) assertEquals("track" + i + ".wav", p.getUri(i));
  }

  @Test
  public void nextAndPreviousFollowTheRepeatMode() {
    Playlist p = playlist(3);
    p.setCurrentIndex(2);
    // Without a repeat mode, next from the last track gives -1, and previous from the first stays
    // at 0.
    p.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(-1, p.getCurrentIndex());
    p.setCurrentIndex(0);
    p.previous();
    assertEquals(0, p.getCurrentIndex());

    // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    p.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());

    // ONE_TRACK repeats the track only when it completes; a manual next still advances and wraps
    // from 2 to 0.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.setCurrentIndex(1);
    p.next(Playlist.AdvanceReason.COMPLETED);
    assertEquals(1, p.getCurrentIndex());
    p.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, p.getCurrentIndex());
    p.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, p.getCurrentIndex());
  }
}
