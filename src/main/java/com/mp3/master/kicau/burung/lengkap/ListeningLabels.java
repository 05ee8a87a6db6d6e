/*
 * Maps a share without a track to the app's name: getDefaultLabel picks the resource id and
 * getLabel turns an id into text.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;

/**
 * The text put into "listening to %1$s" when a share has no track to describe: the app's name.
 */
public final class ListeningLabels {
    private ListeningLabels() {
    }

    public static int getDefaultLabel(Context context) {
        return R.string.app_name;
    }

    public static String getLabel(Context context, int id) {
        return context.getString(id);
    }
}
