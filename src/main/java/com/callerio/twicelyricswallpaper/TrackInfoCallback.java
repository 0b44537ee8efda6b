package com.callerio.twicelyricswallpaper;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link RemoteInfoTask} on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param trackInfo null when the track could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
