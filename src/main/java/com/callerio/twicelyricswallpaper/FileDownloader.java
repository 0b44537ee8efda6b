/*
 * Runs queued file downloads on the IntentService worker thread, one at a time, while cancel
 * requests are recorded on the main thread as soon as they arrive, ahead of their turn in the
 * queue. onStartCommand stores each CANCEL's time per URI in cancelTimes, and onHandleIntent
 * checks that map before connecting and after every read, so a cancel stops a running download
 * within one buffer. Data streams into a sibling .part file that is renamed over the target only
 * when complete. Every outcome goes out through broadcast(), which echoes the request's extras.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's extras. A CANCEL action
 * drops the queued or running requests for its URI that were made before it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra key is this prefix plus a name such as FROM_URI, so senders and receivers must
     * build their keys the same way.
     */
    private static final String EXTRA = "com.example.twicelyricswallpaper.extra.";
    /**
     * Result actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.example.twicelyricswallpaper.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.example.twicelyricswallpaper.FileDownloader.action.CANCEL";

    /**
     * URI to the time of its last CANCEL. It is written on the main thread, so it reaches a
     * running download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the cancel time is recorded at
        // once even while another download holds the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP extra the cancel counts from its arrival time; a later
                // cancel for the same URI replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued as usual; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent, String fromUri)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled when it was stamped at or before the last cancel: stamped 1000
        // with a cancel at 1500 stops it, stamped 2000 does not. A request without TIMESTAMP reads
        // as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String action, Intent request, Intent extras)
    {
        Intent intent = new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go first and the given extras second, so an extra with the same key
        // overrides the request's value.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network request at all.
        if (isCancelled(intent, fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Data goes to the .part file first, so the target path only ever receives a finished
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // The cast throws ClassCastException for a URL whose connection is not HTTP, and the
            // catch below reports that as an ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Accepts only 2xx codes: 404 / 100 is 4, so it throws with the status code and
            // message as the error text.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(type);
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES is 0 for
            // an unknown size.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            broadcast("DOWNLOADING", intent, null);

            part.getParentFile().mkdirs();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk just read is
                    // discarded when a cancel has arrived.
                    if (isCancelled(intent, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; after that
                    // PROGRESS goes out at most every 500 ms.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", intent, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            finally {
                // Both streams are closed even when a read or write throws, and before the part
                // file is deleted or renamed.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no part file and does not touch the target.
                part.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            File file = new File(toPath);
            // Removes the earlier file so the rename can put the new one in its place.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException(toPath);
            }
            broadcast("DOWNLOADED", intent, null);
        }
        catch (IOException | ClassCastException e) {
            // Removes whatever was written so far; the ERROR message names the URI and the
            // exception's message.
            part.delete();
            broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_download_file, fromUri, e.getMessage())));
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the return after a cancel.
                connection.disconnect();
            }
        }
    }
}
