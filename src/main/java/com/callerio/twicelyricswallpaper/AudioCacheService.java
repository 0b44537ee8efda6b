/*
 * Keeps the app's audio download cache in an Android service that can be bound or started, and
 * starts other services that download files, load and save cache files, and record downloads in
 * cache files other than the current one. It then reacts to the local broadcasts those services
 * send. A single current AudioCacheMap holds each item's status, cached flag and path, keyed by
 * source URI. Its status listener stamps lastChangeTime and rebroadcasts every change, while SAVED
 * results stamp lastSaveTime, so comparing the two times tells whether a save is due. Each
 * download raises activeDownloads and keeps the service in the foreground. Each finish, cancel or
 * error lowers the count, and reaching zero saves the current map and leaves the foreground.
 */
package com.callerio.twicelyricswallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheState
{
    /**
     * Static, so it outlives any one service instance. putCache creates it lazily as a
     * ConcurrentHashMap, so it stays null until the first registration and every reader checks for
     * that.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file the current map belongs to, empty until a switch or load sets it.
     * Download and cancel intents carry it, so results can be matched back to the cache file that
     * was current when they started.
     */
    private String currentFileName = "";
    /**
     * Name of a file to load once the running save ends. The saver receiver loads it and clears
     * it, and loadFile also clears it when that same name starts loading.
     */
    private String nextFileName = "";

    /**
     * Set in onCreate. Every broadcast and receiver registration here goes through it, so these
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Never left negative. Every place that lowers it resets it to zero on reaching zero or below,
     * and that same branch saves the current map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so download and progress notifications all update one builder shown
     * under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map this service makes current, so deletions the map performs itself are
     * reported as DELETED broadcasts, or as ERROR broadcasts carrying a localized message that
     * includes the path.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public final void onItemDeleted(String filename, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorMessage(filename,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. It gets deleteListener at construction, but not a status listener, which
     * onCreate attaches. setCurrentFile and merge loads replace it, and onDestroy sets it to null,
     * which is why most public methods check it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Optional second listener, told of every status change after the broadcast goes out. When it
     * is null it is skipped.
     */
    private StatusCallback statusCallback;
    /**
     * Attached to the current map as its status listener. Each change stamps lastChangeTime, which
     * makes hasChangedSinceSave true until a later matching SAVED result, then broadcasts
     * STATUS_CHANGE with the status enum name and the item key.
     */
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status itemStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.example.twicelyricswallpaper.extra.STATUS", itemStatus.name())
                    .putExtra("com.example.twicelyricswallpaper.extra.FILE", filename)
            );
            if (statusCallback != null) {
                statusCallback.onStatusChanged(filename, itemStatus);
            }
        }
    };
    /**
     * Source URIs with a download in flight, either started by download or reported as
     * DOWNLOADING. It is created on the first add and set back to null once it empties, so null
     * and empty both mean nothing is pending. download returns early for a URI already in here, so
     * the same URI is not downloaded twice at once.
     */
    private Set<String> pendingFiles;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight. startSaver skips a second save of that same name, and saver
     * results are only handled when their name matches it. It is reset to empty when the receivers
     * register or unregister.
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds of the last matching SAVED result, compared with lastChangeTime.
     * Both start at zero, so no save is due until the first change.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item status change, or of the last load or merge that
     * was applied to the current map.
     */
    private long lastChangeTime;
    /**
     * Name of the plain load in flight. loadFile skips that same name, and plain loader results
     * are only acted on when their name matches it.
     */
    private String loadingFileName;

    /**
     * Registers a map under a cache file name, or removes the entry when cacheMap is null. A null
     * or empty name leaves the registry untouched. Registering again under the same name replaces
     * the earlier map.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has ever been registered, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 &&
                caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFileName only when a change is newer than the
     * last save. startSaver then ignores an empty currentFileName or a null map.
     */
    private void saveCurrent()
    {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Records in private preferences, under the key notfound_ plus the name, that the cache file
     * is gone. loadAndMerge reads the same key and skips such files. apply writes in the
     * background, and nothing in this class ever clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name and starts the saver service with only the name in the
     * intent, leaving the map in the static registry under that name. A repeat call while that
     * name is saving does nothing. A different name replaces savingFileName, so from then on only
     * the later save's results match.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename);
                savingFileName = filename;
                // On API 26 and later, a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If nothing is registered under filename, the current map (with overlay set) or a fresh one is
     * registered and a load is started. The loader's LOADED result calls this method again and
     * takes the registered map. With overlay set, the outgoing map is passed to merge on the
     * incoming one before the swap.
     */
    private void setCurrentFile(String filename, boolean overlay)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Without overlay, the old map is dropped and a fresh, empty one is registered.
            // Existing items carry over only when overlay is set.
            if (!overlay || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            // The registered map must carry this listener, so that changes made while the load
            // runs are still broadcast and counted as unsaved.
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            // loadFile ignores a name that is already loading, so switching to the same name
            // repeatedly starts only one load.
            loadFile(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // When the registered map is the current map itself, it is never merged into itself.
            if (overlay && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            // The registered map becomes current and stays registered, so later lookups by this
            // name return the same map.
            cache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the save counts as
     * saved. Example: a change at 1000 and a save at 1200 give false; another change at 1300 gives
     * true.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the channel id audio_cache, the same id onCreate creates on API 26 and later. The
     * notification is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrent, this saves whether or not anything changed. It saves the current map
     * under the given name even when that name is not currentFileName.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet suits the few URIs usually pending. Adding a URI that is already present has no
     * effect.
     */
    private void addPendingFile(String filename)
    {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(filename);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a load, save or
     * download fails without any message.
     */
    final void broadcastError()
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.FILE", "")
        );
    }

    /**
     * Starts the loader as a plain started service, not a foreground one. The name goes into
     * loadingFileName before the start, so its results can be matched. A null, empty or
     * already-loading name does nothing.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // Clearing this stops the saver receiver from loading the same file again after a
                // save ends.
                if (filename.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * This and the next two setters forward to the current map, and do nothing after onDestroy has
     * set it to null.
     */
    public final void setCacheProgress(String filename, int progress)
    {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    public final void setItemStatus(String filename, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Sent both for downloads recorded in the current map and for those the updater recorded in
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", fromUri)
                .putExtra("com.example.twicelyricswallpaper.extra.TO_PATH", toPath)
        );
    }

    public final void setItemFlag(String filename, boolean cached)
    {
        if (cache != null) {
            cache.setCached(filename, cached);
        }
    }

    /**
     * Returns true when the request is handled: the URI is already pending, the file is already
     * cached (status READY plus an ALREADY_IN_CACHE broadcast), or a download has started. Returns
     * false when there is no map, the URI is null or empty, or a download is needed but
     * NetworkPolicy forbids it.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the null-map test, so a URI still pending returns true even after the map
        // is gone.
        if (isPendingFile(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A download is needed when overwrite is asked for, when the map does not flag the
            // item as cached, or when the flagged file is missing on disk. Only a flagged item
            // whose file exists takes the cached branch. getPath is evaluated only in that last
            // case.
            if (overwrite || !cache.isCached(fromUri) ||
                    !new File(cache.getPath(fromUri)).exists()) {

                if (NetworkPolicy.isAllowed()) {
                    // QUEUED goes through the status listener, so it is broadcast and marks the
                    // map changed before the downloader starts.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    File cacheDir = new File(cache.getDirectory());
                    // The result is ignored, since mkdirs also returns false when the directory
                    // already exists.
                    cacheDir.mkdirs();
                    String filename = cache.makeFileName(fromUri);
                    // The generated name is recorded before getPath is called for TO_PATH below.
                    cache.setFileName(fromUri, filename);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.twicelyricswallpaper.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.example.twicelyricswallpaper.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver tell whether a result belongs to the current
                    // cache file or to one that was switched away from while the download ran.
                    intent.putExtra("com.example.twicelyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.twicelyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Sent as false whatever overwrite was passed. The overwrite argument only
                    // decides whether a download starts at all.
                    intent.putExtra("com.example.twicelyricswallpaper.extra.OVERWRITE", false);

                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.twicelyricswallpaper.extra.UNACCEPTABLE_MIME_TYPES",
                            badMimeTypes);

                    // The content text is cleared because the reused builder may still hold a file
                    // name from an earlier progress update.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Each download started raises activeDownloads. The receivers lower it and
                    // leave foreground when it reaches zero.
                    ++activeDownloads;
                    // Called for every download with the same id, so the one foreground
                    // notification is replaced rather than a second one added.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // From here on, a second download call for this URI returns true at once
                    // without starting anything.
                    addPendingFile(fromUri);
                    return true;
                }
            }
            else {
                // Cached branch: the status is set back to READY, so an item left in another state
                // by an earlier run becomes usable again.
                String toPath = cache.getPath(fromUri);
                cache.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent()
                        .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", fromUri)
                        .putExtra("com.example.twicelyricswallpaper.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", fromUri)
                .putExtra("com.example.twicelyricswallpaper.extra.TO_PATH", toPath)
        );
    }

    /**
     * Starts a loader in merge mode for another cache file, whose items the loader receiver folds
     * into the current map before deleting that file. The call is skipped for the current file and
     * for names marked not found. loadingFileName is not set, so merge loads are not de-duplicated
     * and their results skip the name match. filename must not be null.
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    missing = preferences.getBoolean("notfound_" + filename,
                            false);
                }
            }
            if (!missing && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename);
                intent.putExtra("com.example.twicelyricswallpaper.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.ERROR_MESSAGE", message)
                .putExtra("com.example.twicelyricswallpaper.extra.FILE", filename)
        );
    }

    /**
     * Makes another cache file current. With a map and a current name, the map is registered and
     * saved under the old name, then a fresh map is set up for the new one. With a map but no
     * current name, the existing items are kept and overlaid on whatever loads. With no map, a
     * fresh one is made. The same name returns at once. filename must not be null.
     */
    public final void switchFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Registering under the old name lets a later switch back find this map with
                    // getCache and skip a reload.
                    putCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
                else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    final boolean isPendingFile(String filename)
    {
        return (pendingFiles != null && filename != null && pendingFiles.contains(filename));
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String filename)
    {
        return download(filename, false, false, null);
    }

    /**
     * Only asks the downloader to cancel. The status changes when its CANCELLED broadcast arrives.
     * Items that are neither queued nor downloading are left alone.
     */
    public final void cancelDownload(String filename)
    {
        if (cache != null && filename != null && filename.length() > 0) {
            CacheItem.Status status = cache.getStatus(filename);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent serviceIntent = new Intent( "com.example.twicelyricswallpaper.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class );
                serviceIntent.putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", filename);
                serviceIntent.putExtra("com.example.twicelyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                // Sent so the cancel result can be matched to a cache file the same way download
                // results are.
                serviceIntent.putExtra("com.example.twicelyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true when the item is flagged as cached and its file delete has started, the file
     * was already missing, or its path is empty. Returns false when there is no map, the name is
     * null or empty, NetworkPolicy disallows it, or the item is not flagged. After a successful
     * delete the item is unflagged and set to READY.
     */
    public final boolean deleteFile(final String filename)
    {
        if (cache != null && filename != null && filename.length() > 0) {
            // Deleting is also gated on NetworkPolicy. When it disallows, nothing changes and
            // false is returned.
            if (NetworkPolicy.isAllowed()) {
                if (cache.isCached(filename)) {
                    final String path = cache.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The listener reads the cache field when it runs, so it updates
                            // whichever map is current at that moment. A failed delete leaves the
                            // flag and status unchanged and broadcasts an error message.
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if (success) {
                                        cache.setCached(filename, false);
                                        cache.setStatus(filename, CacheItem.Status.READY);
                                        broadcastDeleted(filename, path);
                                    }
                                    else {
                                        broadcastErrorMessage(filename,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);

                            return true;
                        }
                        else {
                            // A flagged item whose file is already gone is unflagged at once, with
                            // no DELETED broadcast.
                            cache.setCached(filename, false);
                            cache.setStatus(filename, CacheItem.Status.READY);
                        }
                    }
                    // An item with an empty path also returns true, with its flag left as it was.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This getter and the three after it fall back, once the map is gone, to an empty item, false,
     * false and an empty path.
     */
    public final CacheItem getCacheItem(String filename)
    {
        if (cache != null) {
            return cache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String filename)
    {
        if (cache != null) {
            return cache.hasItem(filename);
        }
        return false;
    }

    public final boolean isCached(String filename)
    {
        if (cache != null) {
            return cache.isCached(filename);
        }
        return false;
    }

    public final String getCachePath(String filename)
    {
        if (cache != null) {
            return cache.getPath(filename);
        }
        return "";
    }

    final void broadcastLoaded(String filename)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename)
        );
    }

    final void broadcastCancelled(String filename)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename)
        );
    }

    /**
     * Each bind returns a new binder over this service, typed as CacheState.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<CacheState>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and four receivers.
     * Each receiver is registered only while its field is null. onDestroy unregisters each one and
     * sets its field back to null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before any download or delete consults NetworkPolicy.isAllowed.
        NetworkPolicy.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. On older versions the builder's channel id
        // goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so a
            // long download stays quiet.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY map is replaced, so this service's listener is never attached to
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.twicelyricswallpaper.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.twicelyricswallpaper.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.twicelyricswallpaper.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.twicelyricswallpaper.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.twicelyricswallpaper.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight name ensures the first save after creation is not skipped
                // as a repeat.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise ensures the first load after creation always starts.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results that arrive later are dropped, including the
     * result of the save started below. The save has to run before cache is set to null, since
     * startSaver ignores a null map. The map's listeners are then cleared, so it no longer calls
     * back into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map only if it has changed since the last save.
        saveCurrent();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles started-service actions. START and SET_ITEM do nothing beyond starting the service.
     * The intent and its action must not be null. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.START")) {

        }
        else if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFileName when no name is given. With ONLY_IF_CHANGED set, it
            // saves only if hasChangedSinceSave is true. Either way it saves the current map under
            // the chosen name.
            String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.example.twicelyricswallpaper.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.LOAD_CACHE")) {
            // Falls back the same way. If both names are empty, loadFile does nothing.
            String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.DOWNLOAD")) {
            // Takes the same arguments as download. Its return value is dropped.
            String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.twicelyricswallpaper.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Applies downloader broadcasts to the current map. A result is applied when it carries the
     * current cache file name or the map already holds the URI. Whether a finished download lowers
     * activeDownloads depends on isCurrent or on the URI being pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.twicelyricswallpaper.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current and finished after a switch to
            // B carries A, so isCurrent is false.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.example.twicelyricswallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Adds the URI to pendingFiles even if this instance did not start the
                    // download, so a running download is protected against being started twice.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.twicelyricswallpaper.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingFile(fromUri);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.twicelyricswallpaper.extra.FROM_URI", fromUri)
                                .putExtra("com.example.twicelyricswallpaper.extra.TO_PATH", toPath)
                        );
                    }
                }
            }
            if ("com.example.twicelyricswallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.twicelyricswallpaper.extra.TO_PATH");
                        // The flag and the status both change before the DOWNLOADED broadcast
                        // below goes out.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The AUTOPLAY extras are read from the downloader's broadcast, so
                        // playback is triggered only after the file is written.
                        if (intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // A cancelled autoplay intent is ignored.
                                }
                            }
                        }
                        // Read before the URI is removed below. Removing it first would make
                        // isPendingFile false and skip the count decrement.
                        boolean isPending = (isCurrent || isPendingFile(fromUri));
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give a count of 2. The first to finish
                        // leaves 1 and stays in the foreground. The second leaves 0, saves the
                        // current map if it changed, and removes the notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the current map holds the URI, so one result can update the
                    // current map and be recorded in its own cache file.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.example.twicelyricswallpaper.extra.TO_PATH");
                        // All three values must be non-empty. Otherwise the result is not recorded
                        // in the other cache file.
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.twicelyricswallpaper.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, onto the updater intent before the key and path
                                // are added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.twicelyricswallpaper.extra.AUDIO_CACHE_FILENAME",
                                    cacheFileName);
                            updaterIntent.putExtra("com.example.twicelyricswallpaper.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.twicelyricswallpaper.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Both byte counts default to zero when absent and are cast to int for the
                        // notification bar.
                        long progressBytes = intent.getLongExtra("com.example.twicelyricswallpaper.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.twicelyricswallpaper.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.example.twicelyricswallpaper.extra.TO_PATH");
                        // Shows only the last path segment, so /data/cache/song.mp3 gives
                        // song.mp3. A backslash is tried only when there is no slash, and a path
                        // with neither is shown whole.
                        if (toPath != null) {
                            filename = toPath;
                            int slashIndex = filename.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filename.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                filename = filename.substring(slashIndex + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Set before the count is handled. The status broadcast goes out even when
                        // this URI was not counted.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Same release as after a finish: removed from pending, the count lowered,
                        // and at zero the map is saved and the foreground ended.
                        if (isCurrent || isPendingFile(fromUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Broadcasts with the downloader's message when it has one, otherwise the
                        // generic error.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.twicelyricswallpaper.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent()
                                    .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.twicelyricswallpaper.extra.ERROR_MESSAGE", errorMessage)
                                    .putExtra("com.example.twicelyricswallpaper.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingFile(fromUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. Merge results come from
     * loadAndMerge and are not matched against loadingFileName. Plain results come from loadFile
     * and are matched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // The loaded map takes in the current items through merge and becomes
                        // current, registered under currentFileName. The source file is then
                        // deleted, marked not found so later loadAndMerge calls skip it, and
                        // removed from the registry.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = cacheStatusListener;
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                    putCache(currentFileName, cache);
                                }
                                // The merged cache file sits in the app's private files directory
                                // under its bare name.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged map due for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Applied only while the loaded name is still current. A load for a file
                        // switched away from is ignored.
                        if (filename.equals(currentFileName)) {
                            // setCurrentFile now finds the registered map and takes it, merging
                            // the current map into it first when the two differ.
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                // A cancelled load matters only when it is the load in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                // A merge source that is gone is marked so it is not tried again. A plain load
                // that is gone reports a generic error.
                if (intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                // Errors from merge loads are dropped.
                if (!intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches results against savingFileName. Every outcome clears it and then loads nextFileName
     * if one is queued, so a queued load waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED stamps lastSaveTime. A cancel or error leaves the map due for
                    // saving.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.example.twicelyricswallpaper.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.twicelyricswallpaper.extra.FILENAME", filename)
                    );
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.twicelyricswallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded in a cache file other than the current one. The item
     * is identified by the KEY and PATH extras that FileDownloaderReceiver set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.twicelyricswallpaper.extra.PATH");
                    // The autoplay extras were copied from the downloader's broadcast, so playback
                    // starts once the other cache file records the download.
                    if (intent.getBooleanExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.twicelyricswallpaper.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // A cancelled autoplay intent is ignored.
                            }
                        }
                    }
                    // FileDownloaderReceiver removes a URI from pendingFiles when it has already
                    // counted it, so this branch counts only downloads not counted there. Other
                    // URIs just get the DOWNLOADED broadcast.
                    if (isPendingFile(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Releases a counted download without any broadcast.
                    if (isPendingFile(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.twicelyricswallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.twicelyricswallpaper.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same as a cancel: no error broadcast, only the pending entry and count are
                    // released.
                    if (isPendingFile(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
