/*
 * Reports a change in a cached file's status, identified by its file name.
 */
package com.callerio.twicelyricswallpaper;

public interface StatusCallback
{
    void onStatusChanged(String filename, CacheItem.Status status);
}
