/*
 * Opens the track's URL with MediaMetadataRetriever in doInBackground, reads its tags into a
 * TrackInfo and passes the result to the TrackInfoCallback from onPostExecute. Every failure to
 * open or read the track reaches the callback as null rather than as an error.
 */
package com.callerio.twicelyricswallpaper;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL in the background; the callback gets null when they
 * cannot be read.
 */
final class RemoteInfoTask extends InfoFetchTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the network form of setDataSource; an unreachable or
            // unreadable URL throws a RuntimeException here, which turns into null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release declares IOException at newer API levels, so it needs its own catch; it runs
            // on every path, including a failed setDataSource.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
