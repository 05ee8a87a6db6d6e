/*
 * Plain data record for one playlist track; its Type decides how the track is played: asset, file
 * path, downloadable remote file, or live stream. Playback comparisons treat uri, title and type
 * together as the track's identity, not object identity. The parcel form writes seven fields in a
 * fixed order that the Parcel constructor reads back in the same order.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable so screens can keep it in saved state and hand it to services.
 */
public class AudioItem implements Parcelable {

  /**
   * Where a track comes from; parsed from the words of the _track_types arrays.
   */
  public enum Type {
    ASSET, FILE, REMOTE, STREAM;

    public boolean isLiveStream() { return this == STREAM; }

    /**
     * A missing word means a bundled track.
     */
    static Type parse(String word) {
      if (word == null || word.length() == 0) return ASSET;
      // Case and surrounding spaces are ignored, so " stream " gives STREAM. Any other word throws
      // IllegalArgumentException from valueOf.
      return valueOf(word.trim().toUpperCase(Locale.US));
    }
  }

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public Type type = Type.ASSET;

  public AudioItem() {
  }

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * An item with no uri; it is the same as no other item.
   */
  public static AudioItem empty() { return new AudioItem(); }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Null on either side gives false, so two null items are not the same.
    return a != null && a.isSameAs(b);
  }

  /**
   * Same track: same uri, title and type.
   */
  public boolean isSameAs(AudioItem other) {
    // A null uri never matches, not even another null uri, which is why empty() items match
    // nothing. Title may be null on both sides.
    return other != null && uri != null && uri.equals(other.uri)
        && TextUtils.equals(title, other.title) && type == other.type;
  }

  public boolean isAsset() { return type == Type.ASSET; }

  /**
   * The uri is a web address (a downloadable file or a live stream).
   */
  public boolean isRemote() { return type == Type.REMOTE || type == Type.STREAM; }

  /**
   * A remote file that can be downloaded to the cache.
   */
  public boolean isCacheable() { return type == Type.REMOTE; }

  protected AudioItem(Parcel in) {
    uri = in.readString();
    title = in.readString();
    description = in.readString();
    artist = in.readString();
    album = in.readString();
    year = in.readString();
    // Type is read last because it was written last. It must not be null when parcelled, since
    // writeToParcel calls type.name().
    type = Type.valueOf(in.readString());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    dest.writeString(type.name());
  }

  @Override
  public int describeContents() { return 0; }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

    @Override
    public AudioItem[] newArray(int size) { return new AudioItem[size]; }
  };
}
