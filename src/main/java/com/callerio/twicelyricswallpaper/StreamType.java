/*
 * PodcastPreferences stores these constant names, so the names double as stored values.
 */
package com.callerio.twicelyricswallpaper;

/**
 * How the player takes a remote track: streamed while it plays, or downloaded first.
 */
enum StreamType {
    STREAM,
    DOWNLOAD
}
