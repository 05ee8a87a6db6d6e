/*
 * Hands a metadata task's result to its caller; a null value means no tags.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * Receives the tags read by a metadata task, on the main thread; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
