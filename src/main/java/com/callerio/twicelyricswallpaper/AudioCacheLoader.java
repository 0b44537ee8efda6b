/*
 * Handles one load request at a time on the IntentService worker thread. It reads the named cache
 * file from private app storage into an AudioCacheMap and registers it with AudioCacheService.
 * Every request ends with one local broadcast whose action ends in the result word and which
 * echoes FILENAME and MERGE_AND_DELETE, so the receiver can match the reply to its request.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from private storage and registers its map with
 * AudioCacheService.putCache. Reports LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped
 * during the read) or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Extra names are this prefix plus FILENAME or MERGE_AND_DELETE; senders and receivers must
     * use the same prefix.
     */
    private static final String EXTRA = "com.example.twicelyricswallpaper.extra.";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // The flag is checked only after the read, so a stop during the read drops the map
                // instead of registering it.
                if (destroyed) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.example.twicelyricswallpaper.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
