/*
 * Plays the tracks of a Playlist with a single MediaPlayer and reports every change as a local
 * broadcast. Commands arrive as start intents, while bound screens call the getters, seekTo and
 * the mode setters directly. A play request names a track index and may name a playlist id. A
 * playlist not yet in the static loadedPlaylists map is awaited: the service registers for its
 * manager's PLAYLIST_LOADED broadcast and fires the manager's load intent. Each track gets a new
 * player: playTrack releases the old one and sets the source, prepareAsync leads to onPrepared,
 * which starts playback, and completion advances the playlist or stops.
 */
package com.callerio.twicelyricswallpaper;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callerio.twicelyricswallpaper.Playlist.RepeatMode;
import com.callerio.twicelyricswallpaper.Playlist.ShuffleMode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the playlists of the audio screens with a MediaPlayer. The screens bind to it and start it
 * with its actions; it reports through local broadcasts. The playlist managers tell it of each
 * playlist they load, so that a playlist can be played by its id once its manager has loaded it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into the playlist and broadcast by name under EXTRA_STATE on every change.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.callerio.twicelyricswallpaper.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.callerio.twicelyricswallpaper.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /** The playlist managers name the playlist of their broadcasts under this extra. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID =
            "com.callerio.twicelyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.callerio.twicelyricswallpaper.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Playlists by id, as their managers last loaded or expanded them. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    /**
     * Synchronized together with the other accessors of the shared static map; a later load of the
     * same id replaces the earlier playlist.
     */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /** The expanded playlist replaces what was loaded under its id. */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /**
     * Null until a manager has reported the playlist.
     */
    static synchronized Playlist getLoadedPlaylist(String playlistId) {
        return loadedPlaylists.get(playlistId);
    }

    /** The track PLAY starts with when its index is not one of the playlist. */
    public int startIndex;

    /**
     * The same binder is returned to every client in onBind.
     */
    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; methods that query the player check
     * it through hasActiveTrack.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /** Id of the playlist that currentItem was loaded from: tracks of two playlists may share a path. */
    private String currentPlaylistId;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Kept from the last intent that carried EXTRA_PLAYER_TYPE and sent with every state
     * broadcast.
     */
    private int playerType;
    /** Set while a playlist asked for by id is awaited from its manager, to play it on arrival. */
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingIndex hold the request that the load receiver replays once the
     * playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * At most one receiver is registered; starting a new wait unregisters the previous one.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart without an intent, or an intent without an action, does nothing;
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY;
        }
        // The previous value is the default, so an intent without the extra keeps the player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 when absent, which play turns into startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Only a different playlist is looked up by id; the same id, or no id, plays from the
            // playlist already set.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playById(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the state is Playing, so a player that is still preparing is
            // left alone.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_NEXT.equals(action)) {
            // playTrack runs only when advance reports a move; the new index is then read back
            // from the playlist.
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or startIndex for an index out of the playlist. The track already
     * loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: an intent without TRACK_INDEX gives -1, which is not a valid index, so the
        // track at startIndex plays.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // The same item from the same playlist id with a live player is not reloaded: it resumes
        // if paused, keeps going if playing, and only the current index moves. A playlist with a
        // null id always reloads.
        if (item != null && item.isSame(currentItem) && playlist.id != null
                && playlist.id.equals(currentPlaylistId) && player != null) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Plays a playlist that a manager loads: at once when it is loaded already, else once the
     * manager started by the intent's PLAYLIST_LOAD_INTENT broadcasts that it has loaded it.
     */
    private void playById(Intent intent, String playlistId, int index) {
        Playlist loaded = getLoadedPlaylist(playlistId);
        if (loaded != null) {
            setPlaylist(loaded);
            play(index);
            return;
        }
        // Set before the manager is started, so a load that completes quickly still finds the
        // request.
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // Drops a receiver left from an earlier wait, so only the latest request can start
            // playback.
            unregisterLoadReceiver();
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Playlist loaded = getLoadedPlaylist(pendingPlaylistId);
                    // The receiver fires for every playlist the manager loads; it plays only when
                    // the id matches, auto-play has not been cleared through setAutoPlay, and the
                    // playlist is already registered through onPlaylistLoaded.
                    if (autoPlay && pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                            && loaded != null) {
                        unregisterLoadReceiver();
                        setPlaylist(loaded);
                        play(pendingIndex);
                    }
                }
            };
            // The action is the manager's prefix plus broadcast.PLAYLIST_LOADED; an intent
            // carrying CATEGORY_DEFAULT matches only a filter that lists that category too.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(loadReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title is broadcast at once, so screens show it while the playlist loads.
            sendNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // The receiver was registered above, before the manager is started, so its loaded
                // broadcast cannot arrive before the service listens.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent clears auto-play, so a later broadcast for this id does
                // not start playback.
                autoPlay = false;
                sendError(getString(R.string.error_unable_to_play, title != null ? title : playlistId));
            }
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Loads the track at index into a new player, which starts once prepared. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is stored first, so the playlist already points at this track when
        // TRACK_CHANGED goes out.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time; releasing the old one also resets prepared.
        releasePlayer();
        currentItem = item;
        // Stored with the item so play can tell the same path in another playlist apart.
        currentPlaylistId = playlist.id;
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        send(changed);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets resolve under the playlist folder, e.g. folder songs and url a.mp3 open
            // songs/a.mp3; a null or empty folder uses the url alone.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns; the player keeps
                    // its own reference to the file.
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // State and title are broadcast before prepareAsync, so screens show Preparing until
            // onPrepared switches to Playing.
            setState(PlaybackState.Preparing);
            sendNowPlayingText(getCurrentTrackTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset and a rejected source both end in fail, which broadcasts Stopped and
            // an error naming the track.
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        // releasePlayer leaves currentItem set, and playTrack set it before loading, so the error
        // names the track that failed.
        String title = getCurrentTrackTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_unable_to_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track that ends moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports no next track, the player is released instead of being kept at its
        // end, and Stopped is broadcast.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    @Override
    public void onDestroy() {
        // The load receiver is unregistered so no playlist broadcast reaches the destroyed
        // service, and the player's resources are freed.
        unregisterLoadReceiver();
        releasePlayer();
        super.onDestroy();
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist so code that holds only the playlist sees the playback
            // state.
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track loaded keeps playing; the next one comes from the new playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a playlist that is awaited by id from its manager. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A remote track or live stream is streamed. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is loaded and ready to play or playing. */
    public boolean hasActiveTrack() {
        // Both hold only between onPrepared and the next release, so the player calls guarded by
        // this method only reach a prepared player.
        return player != null && prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the url, e.g. a stream without a title shows its
        // address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** @return milliseconds, or -1 without an active track. */
    public int getDuration() {
        return hasActiveTrack() ? player.getDuration() : -1;
    }

    /** @return milliseconds, or -1 without an active track. */
    public int getCurrentPosition() {
        return hasActiveTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        if (hasActiveTrack()) {
            // POSITION_CHANGED reports the requested position and is sent as soon as seekTo is
            // called, not when the seek completes.
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            send(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }
}
