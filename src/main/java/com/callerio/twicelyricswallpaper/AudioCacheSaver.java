/*
 * Saves one in-memory audio cache map to its file in the app's private storage, off the main
 * thread, and announces how it went. A client registers the map with AudioCacheService under a
 * file name, then starts this service with that name. onStartCommand puts the service in the
 * foreground before each intent is queued. onHandleIntent then looks the map up, writes it unless
 * onDestroy has already run, and sends a local broadcast whose action ends in the result. The
 * destroyed flag is the only state shared between the main thread and the worker thread.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in private
 * storage. Reports SAVED, CANCELLED (the service was stopped first) or ERROR, with FILENAME. It
 * is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.example.twicelyricswallpaper.extra.";

    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the IntentService
     * worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and updater, on the channel that AudioCacheService creates.
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start; reusing one notification id means repeated starts update a single
        // notification.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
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
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // A stop that arrives before this check skips the write; one that arrives after it lets
        // the write finish.
        if (destroyed) {
            result = "CANCELLED";
        }
        else {
            try {
                if (map == null) {
                    throw new IOException("No cache registered as " + filename);
                }
                map.write(getFileStreamPath(filename));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED, CANCELLED or ERROR, so a receiver filters on the full action
        // for the outcome it wants; FILENAME is sent back so it can tell which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.example.twicelyricswallpaper.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename));
    }
}
