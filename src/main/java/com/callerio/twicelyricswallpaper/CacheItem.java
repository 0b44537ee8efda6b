/*
 * Holds the changeable state a cache map keeps for one track: its download or playback status, the
 * cached file name, whether that file is complete, and a saved playback position.
 */
package com.callerio.twicelyricswallpaper;

/**
 * One entry of an AudioCacheMap, keyed by the remote URI of a track.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /**
     * Set while the file at path holds the whole download.
     */
    public boolean pinned;
    /**
     * File name inside the cache directory; empty until a download is started.
     */
    public String path = "";
    /**
     * Playback position kept for the track.
     */
    public int progress;

    public static CacheItem empty()
    {
        // A new instance on every call, so callers may change it freely.
        return new CacheItem();
    }
}
