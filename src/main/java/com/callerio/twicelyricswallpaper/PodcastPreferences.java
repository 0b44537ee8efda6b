/*
 * Reads the stored StreamType from a private preferences file, where it is kept as the constant's
 * name.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's stored preferences for remote tracks.
 */
final class PodcastPreferences {

    private static final String PREFS_NAME = "com.callerio.twicelyricswallpaper.PodcastPreferences";
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /** The stored stream type, STREAM when none or an unknown one is stored. */
    static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        // Matching names in a loop instead of valueOf means an unknown stored name, such as one of
        // a removed constant, falls back to STREAM instead of throwing.
        for (StreamType type : StreamType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return StreamType.STREAM;
    }
}
