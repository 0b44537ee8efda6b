package com.callerio.twicelyricswallpaper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the playlists of the audio screens. The playlist managers tell it of each playlist they
 * load, so that a playlist can be played by its id once its manager has loaded it.
 */
public class AudioService extends Service {

    /** Playlists by id, as their managers last loaded them. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /**
     * The playlist given is the one before its expansion: what was loaded under its id is out of
     * date, so it is dropped until the expanded playlist is saved and loaded again.
     */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylists.remove(playlist.id);
    }

    static synchronized Playlist getLoadedPlaylist(String playlistId) {
        return loadedPlaylists.get(playlistId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
