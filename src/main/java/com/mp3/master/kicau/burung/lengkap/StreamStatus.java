/*
 * Parses a stream server's status page into listener counts, bitrate and song title; the shared
 * empty instance marks "no status".
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Status of a live stream, as its server's status page (/7.html) reports it.
 */
final class StreamStatus {
    /**
     * All counts are 0 and the title is empty.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared instance that stands for "no status"; callers compare with it by reference.
     */
    static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song title" out of the
     * page; null when the page holds no such line.
     */
    static StreamStatus parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the title. For example,
        // "12,1,40,100,9,128,Song, Live" gives current 12, bitrate 128 and title "Song, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, for example an empty page, give null.
        if (values.length < 7) {
            return null;
        }
        StreamStatus info = new StreamStatus();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // Any of the first six fields that isn't an integer rejects the whole page.
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }

    /**
     * The song now playing; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
