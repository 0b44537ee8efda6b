/*
 * Reads the tags of one asset track off the main thread with MediaMetadataRetriever over the
 * descriptor's offset and length range, then hands the TrackInfo, or null, to the callback on the
 * main thread. The retriever and the descriptor are closed in finally on every path, so the task
 * takes ownership of the descriptor passed in.
 */
package com.callerio.twicelyricswallpaper;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags in the background; the callback gets null when they cannot be read.
 */
final class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread, so the callback may touch dialogs and views.
        callback.onTrackInfo(trackInfo);
    }
}
