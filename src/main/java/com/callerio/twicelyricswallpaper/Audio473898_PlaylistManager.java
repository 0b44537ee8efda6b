/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with string-array resources, saves the current playlist to a file, or cancels.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the is... helpers. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status name. The static currentPlaylist
 * is shared state: a successful load or expansion replaces it, save writes it out, and expand
 * fails unless it is already set. Cancel requests arrive through onStartCommand on the main thread
 * while onHandleIntent may still be running, which is why the fields they touch are volatile.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473898_PlaylistManager extends IntentService {
    /**
     * All four actions share this prefix, which getActionPrefix exposes; an intent with any other
     * action falls through onHandleIntent and does nothing.
     */
    private static final String ACTION_PREFIX = "com.callerio.twicelyricswallpaper.Audio473898.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.callerio.twicelyricswallpaper.Audio473898.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use their own prefix, which differs from the action and broadcast prefixes, so
     * senders and receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.callerio.twicelyricswallpaper.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status is stored as the enum name under this preferences file and key, so readStatus can
     * rebuild it with valueOf.
     */
    private static final String SHARED_PREFS = "com.callerio.twicelyricswallpaper.Audio473898.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the default age limit when a load intent has no
     * max-age extra.
     */
    private static final long DAY_IN_MILLISECS = 24l * 60l * 60l * 1000l;

    /**
     * Mirrors the last status written by setStatus; broadcastError, the not-loaded broadcast and
     * onDestroy read this field rather than preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance and is reachable from other components through
     * the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio473898_PlaylistManager() {
        super("Audio473898_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the freshness check and accept the file whatever
     * its modification time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * The field is updated first, then the value is written with commit, which writes
     * synchronously on the worker thread, so once this returns readStatus in another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The current status name tells receivers which failure happened; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a built playlist only when the file loads and is fresh enough, otherwise null with
     * the reason left in status. Example: with maxAge 86,400,000 and a file modified 2 hours ago,
     * the difference is 7,200,000, so the playlist is built and FRESH. For a file modified 2 days
     * ago, 172,800,000 exceeds the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so time spent reading the file does not
                // count toward the playlist's age.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // In these cases the status is left at LOADING and null is returned;
                // onHandleIntent then reports cancellation or not-loaded.
                if (loader.isCancelled() || loader.hasError()) {
                    // The PlaylistLoader has been cancelled on another thread, will exit quietly
                } else {
                    long timeSinceLastModMilliSecs = startTimeMillis - loader.lastModified;
                    // A negative difference, meaning a modification time later than the start,
                    // counts as stale unless the age check is disabled.
                    if (maxAgeMilliSecs <= 0l
                        || (timeSinceLastModMilliSecs >= 0l && timeSinceLastModMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors, so the
                // not-loaded broadcast can say which occurred.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise SAVING is
     * set before the loader field is replaced, which keeps onDestroy from cancelling this loader
     * mid-save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            } else {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that reads the status on
                    // delivery sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every broadcast path depends on broadcastManager, which is set here before the framework
     * delivers any intent to onHandleIntent.
     */
    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While status is SAVING the loader is not marked cancelled, so a save in progress is
        // allowed to finish. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isQueued() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isQueued() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without the extra gets a one-day limit; createLoadIntent always sets 0
            // instead.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load returns and takes precedence: even a
                // fully built playlist is reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the playlist named by the broadcast
                            // id.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // When there is no playlist and no cancellation, status holds STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported an
                        // error; receivers read it from EXTRA_STATUS.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Resources resources = null;
            Playlist expandedPlaylist = null;
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            // Snapshots the shared playlist so expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile; its id is kept for the error broadcasts.
            final Playlist previousPlaylist = currentPlaylist;
            if (previousPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String unexpandedPlaylistId = previousPlaylist.id;
            // The four extras are resource ids of string arrays, which are read from resources and
            // passed to the expander in this order.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs a non-empty filename and the flag. A null filename still lets the flag
            // through, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(filename))
                ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylist.id);
                return;
            } else if (previousPlaylist != null) {
                resources = getResources();
                if (resources != null) {
                    // The expander keeps the previous playlist's id and name and copies its
                    // expand, shuffle and repeat modes and owner, so those settings carry over.
                    // The field assignment lets onStartCommand cancel it.
                    playlistExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
                    if (playlistExpander == null) {
                    } else {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.expandMode = previousPlaylist.expandMode;
                        playlistExpander.shuffleMode = previousPlaylist.shuffleMode;
                        playlistExpander.repeatMode = previousPlaylist.repeatMode;
                        playlistExpander.ownerName = previousPlaylist.ownerName;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation wins over any result. A null build without cancellation is reported as
            // ERROR_EXPANDING, both with the unexpanded id.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // before listeners receive the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                // The save runs after the expanded broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            return;
        }

        // Saves whatever currentPlaylist holds at this moment, whether it came from the last load,
        // expansion or setCurrentPlaylist; a null playlist ends as ERROR_SAVING.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        // All cancel work happens in onStartCommand, so by the time this queued intent reaches the
        // worker nothing is left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so cancellation reaches a load
     * or expansion already in progress instead of waiting behind it in the queue. The intent is
     * still passed to super and queued. cancelled is only ever set to true, so later load or
     * expand intents handled by this instance end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
