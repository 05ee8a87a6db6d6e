/*
 * Holds the single playback mode, STREAM, whose ordinal is 0.
 */
package com.mp3.master.kicau.burung.lengkap;

/**
 * How the playback service plays a track. The screens send its code as the PLAYER_TYPE extra,
 * where 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
