/*
 * Binds the shared player of Audio473894 to one section: its playlist hooks forward to the static
 * state and helpers of Audio473898_PlaylistManager, and its resource hooks return this section's
 * own files, preference key and string arrays. The four factory methods give the player callbacks
 * and runnables that are bound to this instance and an item, so loaded track info lands in this
 * screen's fields and dialogs. Every override is a fixed value or a plain forward.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Intent;

/**
 * The Audio473898 audio section: the player of {@link Audio473894} over its own playlist manager,
 * files, track arrays, title and track info helpers.
 */
public class Audio473898 extends Audio473894 {

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio473898_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio473898_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio473898_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio473898_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent createPlaylistLoadIntent(String filename) {
        return Audio473898_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio473898_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio473898_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio473898_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio473898_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The playlist and cache file names carry the section name, so two sections never read or
     * write each other's files.
     */
    @Override
    protected String getPlaylistFileName() {
        return "Audio473898_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio473898_cache.dat";
    }

    /**
     * The key is unique to this section, keeping its saved playlist apart from the other sections'
     * playlists.
     */
    @Override
    protected String getPlaylistKey() {
        return "Audio473898/playlist_904210_548182_473898";
    }

    /**
     * Files, titles, descriptions and types are four separate arrays for this section's tracks.
     */
    @Override
    protected int getTrackFilesResource() {
        return R.array.Audio473898_track_files;
    }

    @Override
    protected int getTrackTitlesResource() {
        return R.array.Audio473898_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResource() {
        return R.array.Audio473898_track_descriptions;
    }

    @Override
    protected int getTrackTypesResource() {
        return R.array.Audio473898_track_types;
    }

    @Override
    protected int getTitleResource() {
        return R.string.Audio473898_activity_title;
    }

    /**
     * Each factory captures this screen and, where given, the item, so the result reports back to
     * this instance.
     */
    @Override
    protected PlaylistLoaderHost.LoadCallback createStreamInfoCallback(AudioItem item) {
        return new Audio473898_LoadCallback(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio473898_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audio473898_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createUnableToGetInfoRunnable() {
        return new Audio473898_UnableToGetInfoRunnable(this);
    }
}
