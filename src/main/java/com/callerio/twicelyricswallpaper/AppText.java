/*
 * Builds a section title from the simple class name in R.array.activity_000_classes plus
 * "_activity_title", looked up as a string resource, and falls back to the app name.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;

/**
 * Names the app or one of its sections in texts such as the share line.
 */
final class AppText {

    private AppText() {
    }

    /**
     * The title of the section at index in R.array.activity_000_classes; the app's name for -1 or
     * a section without a title.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // For classes ["a.Home","a.Audio473886"] and index 1, this looks up
        // "Audio473886_activity_title". An index of -1 or one past the end goes straight to the
        // app name.
        if (index >= 0 && index < classes.length) {
            String name = classes[index].substring(classes[index].lastIndexOf('.') + 1);
            int id = context.getResources().getIdentifier(name + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
