/*
 * Holds one cache record per URL (state, pinned flag, file path, value) in a HashMap guarded by
 * the map's own lock, and persists the records to a binary file. Writers go through entry(), which
 * creates a record on first use. Readers go through getItem(), which returns item.copy() or
 * CacheItem.empty() rather than the stored record. setStatus, setPath and merge finish their
 * locked work first, then notify listeners or delete a replaced file outside the lock. save and
 * load share one field order, so changing either means changing both.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file: stream URL to CacheItem. Every method is synchronized, since the
 * screens' sync tasks and the saver use a map off the main thread. The listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fileUri, String path, boolean ok);
    }

    /**
     * One instance shared by every caller that takes it, created with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are public and may be replaced at any time; each notification reads the field
     * once into a local.
     */
    public CacheRequestTask.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock; it is called only from synchronized methods or blocks. An
     * unknown URL gets a new CacheItem stored, so every setter creates the record it writes.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Not synchronized itself, but getItem is; an unknown URL gives the state of
     * CacheItem.empty().
     */
    public CacheItem.CacheItemState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Creates the entry if it is missing, then tells statusListener.
     */
    public void setStatus(String url, CacheItem.CacheItemState status) {
        synchronized (this) {
            entry(url).state = status;
        }
        // Reading the listener into a local once means a concurrent change between the check and
        // the call cannot leave it null. It runs after the lock is released, so it can call back
        // into this map.
        CacheRequestTask.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).pinned;
    }

    public synchronized void setCached(String url, boolean cached) {
        entry(url).pinned = cached;
    }

    /**
     * The absolute path of the URL's downloaded copy, or "" when it has none.
     */
    public synchronized String getPath(String url) {
        return getItem(url).fileName;
    }

    /**
     * An older copy at another path is deleted, and deleteListener is told the outcome.
     */
    public void setPath(final String url, String path) {
        final String old;
        synchronized (this) {
            CacheItem item = entry(url);
            old = item.fileName;
            item.fileName = path;
        }
        // Nothing is deleted when the entry had no path, when the same path is set again, or when
        // the old file is already gone. For example, setting "/c/2_a.mp3" over "/c/1_a.mp3"
        // deletes the latter if it exists.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            // The delete runs in a task, and onComplete reads deleteListener at that time, so a
            // listener set after setPath still hears the outcome.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean ok) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(url, old, ok);
                }
            }).execute(old);
        }
    }

    /**
     * The folder "audio_cache" in the app's cache folder, which Android names in java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no file and no entry uses yet, named after the URL's file.
     */
    public synchronized String createPath(String url) {
        // guessFileName derives a file name from the URL. Numbering starts at 1: "song.mp3"
        // becomes 1_song.mp3, or 2_song.mp3 if 1_song.mp3 already exists on disk or belongs to any
        // entry. The loop ends only when a free name is found.
        String name = URLUtil.guessFileName(url, null, null);
        for (int n = 1; ; n++) {
            File file = new File(getDirectory(), n + "_" + name);
            if (!file.exists() && !usesPath(file.getAbsolutePath())) return file.getAbsolutePath();
        }
    }

    /**
     * Linear scan over all entries; the caller, createPath, holds the lock.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(path)) return true;
        }
        return false;
    }

    public synchronized void setValue(String url, int value) {
        entry(url).value = value;
    }

    /**
     * A copy of the URL's entry; CacheItem.empty() for an unknown URL.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * This map takes the entries of other, which are the newer ones: their state and value, and
     * their copy where they have one (setPath deletes the one it replaces).
     */
    public void merge(AudioCacheMap other) {
        // other's entries are copied under other's lock and then applied one at a time under this
        // map's lock. The two locks are never held together, so two maps merging into each other
        // cannot deadlock.
        Map<String, CacheItem> entries = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) entries.put(e.getKey(), e.getValue().copy());
        }
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            synchronized (this) {
                CacheItem mine = entry(e.getKey());
                mine.state = item.state;
                mine.value = item.value;
                // pinned is taken only together with a path, so a newer entry without a downloaded
                // copy does not unpin a copy this map still has.
                if (item.fileName.length() > 0) mine.pinned = item.pinned;
            }
            // Called outside the lock because setPath locks by itself and may start deleting this
            // map's older file.
            if (item.fileName.length() > 0) setPath(e.getKey(), item.fileName);
        }
    }

    /**
     * Writes every entry to file; load() reads them back.
     */
    synchronized void save(File file) throws IOException {
        // Format: an entry count, then for each entry its URL, state name, pinned flag, path and
        // value, in DataOutput encoding. The stream is closed in finally even when a write fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
    }

    synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Read in the order save wrote. Records go through entry(), so URLs already in the map
            // are overwritten and others are kept. A state name that is not a constant throws
            // IllegalArgumentException from valueOf, and the entries read before it stay in place.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = entry(in.readUTF());
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.value = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
