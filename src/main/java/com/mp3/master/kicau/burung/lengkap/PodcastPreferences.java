/*
 * Reads playback settings from the default shared preferences; only the player type is kept.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
