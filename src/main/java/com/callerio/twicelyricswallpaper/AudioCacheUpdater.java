/*
 * Marks one downloaded track as cached in an audio cache file and announces the outcome, on the
 * IntentService worker thread. The map registered with AudioCacheService under
 * AUDIO_CACHE_FILENAME is used when there is one, so the in-memory map and the file stay in step.
 * Otherwise the file is read, or a fresh map is started when no file exists yet. The entry for KEY
 * gets the file name, the cached flag and the DOWNLOADED status, and the whole map is written
 * back.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as cached in the cache file AUDIO_CACHE_FILENAME: the
 * map registered under that name, else the file itself. Reports SAVED, CANCELLED (the service was
 * stopped first) or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.example.twicelyricswallpaper.extra.";

    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A failed read throws IOException and ends as ERROR, like a failed write.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (destroyed) {
                result = "CANCELLED";
            }
            else {
                // Only the last path segment is stored, e.g. a PATH of dir/song.mp3 stores
                // song.mp3.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // Every extra of the request is copied onto the result, so a receiver finds KEY, PATH and
        // the file name next to the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
