/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static getStatus helpers without a service instance. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. A successful load or expand stores the playlist in a
 * static field, and later expand and save requests read that field, so they need a playlist
 * loaded, expanded or set first. Cancel intents are caught in onStartCommand, before they are
 * queued, and flag the running loader and expander.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callerio.twicelyricswallpaper.Playlist.PlaylistExpander;
import com.callerio.twicelyricswallpaper.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService } subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio473894_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, while extras use the shorter EXTRA_PREFIX below;
     * senders and receivers must match these exact strings.
     */
    private static final String PREFIX = "com.callerio.twicelyricswallpaper.Audio473894.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Absent, this defaults to 24 hours in onHandleIntent; a value of 0 or less turns off the age
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Status is mirrored in this preferences file so the static getStatus helpers can read it from
     * any ContextWrapper after this instance is gone.
     */
    private static final String PREFS_NAME = "com.callerio.twicelyricswallpaper.Audio473894.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Set by setStatus and read by broadcastError and the NOT_LOADED broadcast, so each status
     * must be set before the broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    // Most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that loads a playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness test, so any readable file loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio473894_PlaylistManager() {
        super("Audio473894_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Load a playlist from a file. Return null if the file does not exist or loading fails or
    // the playlist is older than maxAge.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs on
        // the worker thread.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Age is measured from this moment, taken before reading, so a file modified during
            // the load gives a negative age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // These paths return null without setting a status, so the NOT_LOADED broadcast then
            // reports the LOADING status set earlier.
            if (loader.isCancelled() || loader.hasError()) {
                return null;
            }
            final long age = now - loader.lastModified;
            // With maxAge 86,400,000 (24 h) and a file last modified 25 h earlier, age is
            // 90,000,000, which exceeds the limit, so the result is STALE and null; a negative age
            // is also treated as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist in
            // loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first for a
            // missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    // Replace the current playlist.
    static void setLoadedPlaylist(Playlist playlist) {
        // Later EXPAND and SAVE requests work on whatever this holds.
        loadedPlaylist = playlist;
    }

    // Save a playlist to a file.
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, but onDestroy leaves it running because status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The return after this success broadcast keeps the error path below from running.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Return the current playlist loading/expanding/saving status.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing was ever stored; Enum.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // Return true if an expand operation is in progress.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so a status written before the service stopped is still
        // reported.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Return true if a load or expand operation is in progress.
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here and also in isSaving, since an expand may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Return true if a save or expand operation is in progress.
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Persist the current playlist loading/expanding/saving status.
    private void setStatus(PlaylistStatus status) {
        // The field is set first so a following broadcastError reports this value; commit writes
        // synchronously, so getStatus sees it once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name and adds filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while saving, so an in-progress save is not cut off; the
        // expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isQueued()))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with the intent that was used
     * to start this service. When this method returns, the service will be
     * automatically stopped so it is not necessary to call stopSelf().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    // Handle invalid filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over success, so a playlist built before the cancel flag was
                // seen is discarded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader was
                // cancelled or reported an error without throwing.
                if (playlist == null) {
                    // Report failure...
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                    return;
                }
                if (playlist != null) {
                    // Broadcast playlist loading status...
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist changes only on success, so a failed load keeps the previous
                    // playlist.
                    loadedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the rest of this expand works from one snapshot even if
                // setLoadedPlaylist runs meanwhile.
                final Playlist source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                // Missing resource extras default to 0; each must name a string-array resource for
                // getStringArray below to succeed.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save; a null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfter =
                        "".equals(filename) ? false : intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // Checked once before expanding; a cancel that arrives during expand is caught
                // through the expander's own flag below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                }
                else {
                    Resources r = getResources();
                    if (r != null) {
                        expander =
                                new PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResourceId);
                            String[] titles = r.getStringArray(titlesResourceId);
                            String[] descriptions = r.getStringArray(descriptionsResourceId);
                            String[] trackTypes = r.getStringArray(trackTypesResourceId);
                            // Expand, shuffle and repeat modes and the owner are copied so the
                            // expanded playlist keeps the source's settings.
                            expander.expandMode = source.expandMode;
                            expander.shuffleMode = source.shuffleMode;
                            expander.repeatMode = source.repeatMode;
                            expander.ownerName = source.ownerName;
                            playlist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                // An expansion cancelled part-way is discarded even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Order: status EXPANDED, AudioService notified, loadedPlaylist replaced and
                    // broadcast, then an optional save moves status through SAVING to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast playlist expanding status...
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and reports the error when no playlist is
                // loaded.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel
            // reaches a busy worker; the CANCEL intent is still queued and does nothing when it is
            // handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
