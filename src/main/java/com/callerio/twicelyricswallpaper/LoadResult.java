/*
 * Plain holder of the counts and song title read from a stream server's status page, filled field
 * by field.
 */
package com.callerio.twicelyricswallpaper;

/**
 * A live stream's status as its server's status page reports it. {@link #empty()} is the one
 * result that stands for "no stream data".
 */
final class LoadResult {

    /**
     * All counts are zero and the description is empty; every empty() call returns this same
     * object, so changing its fields would change every empty result.
     */
    private static final LoadResult EMPTY = new LoadResult();

    int currentListeners;
    /** Non-zero while the stream is on the air. */
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    int totalListeners;
    int bitrate;
    /** The song now playing. */
    String description = "";

    static LoadResult empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
