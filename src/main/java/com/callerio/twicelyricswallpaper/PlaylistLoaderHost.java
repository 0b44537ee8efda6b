/*
 * Fetches a stream server's status page in doInBackground, parses it into a LoadResult and hands
 * the outcome to the LoadCallback in onPostExecute. doInBackground stores the stream url and a
 * failure code in fields that onPostExecute reads afterwards, so each instance serves one load. On
 * failure the callback always gets onLoadError and then onLoaded, so the caller's display path
 * runs on every load.
 */
package com.callerio.twicelyricswallpaper;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page (7.html: current listeners,
 * status, peak, max, unique listeners, bitrate and the song, comma separated) in the background.
 * A page that cannot be read is reported through onLoadError and then answered with
 * {@link LoadResult#empty()}, so the screen shows the item's own text.
 */
final class PlaylistLoaderHost extends InfoFetchTask<String, LoadResult> {

    interface LoadCallback {
        void onLoaded(LoadResult loadResult);

        /**
         * @param url the stream whose status page failed.
         * @param loadStatus {@link #ERROR_UNREADABLE}, {@link #ERROR_CONNECTION} or
         * {@link #ERROR_HTTP}.
         */
        void onLoadError(String url, int loadStatus);
    }

    /** The server answered with something that is not a status page. */
    static final int ERROR_UNREADABLE = -1;
    /** The server could not be reached; worth another try later. */
    static final int ERROR_CONNECTION = -2;
    /** The server refused the status page. */
    static final int ERROR_HTTP = -3;

    /**
     * Applies separately to connecting and to reading, so a stalled server can hold the task for
     * up to ten seconds at each stage.
     */
    private static final int TIMEOUT_MS = 10000;

    private final LoadCallback callback;
    /**
     * Written in doInBackground and read back in onPostExecute for the error report; loadStatus
     * stays 0 after a successful load.
     */
    private String url;
    private int loadStatus;

    PlaylistLoaderHost(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers answer a player with the stream itself and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                loadStatus = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size is checked after each read and before its write, so the page can grow to
            // just under 65536 bytes plus one 4096-byte buffer.
            for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            LoadResult result = parse(page.toString("UTF-8"));
            if (result == null) {
                loadStatus = ERROR_UNREADABLE;
            }
            return result;
        } catch (IOException e) {
            loadStatus = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static LoadResult parse(String html) {
        // The limit of 7 keeps commas inside the song in the last field, so
        // "5,1,9,100,7,128,Artist, Title" gives the description "Artist, Title".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.description = fields[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // A null result comes only from a failed doInBackground, so loadStatus then holds one of
        // the three error codes.
        if (result != null) {
            callback.onLoaded(result);
        } else {
            callback.onLoadError(url, loadStatus);
            callback.onLoaded(LoadResult.empty());
        }
    }
}
