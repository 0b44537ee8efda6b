/*
 * Handles one intent at a time on the IntentService worker: it reads the track, its asset folder
 * and the sound type from the extras, copies the track's bytes into a new media store entry and
 * makes that entry the system default for the type. From Android 10 the media store creates the
 * entry first and the bytes are written through its uri; before that the file is written into the
 * public folder and then registered by its path. Each intent ends in exactly one local broadcast
 * that carries the sound type, whether the work succeeded or failed.
 */
package com.callerio.twicelyricswallpaper;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds a copy of it to the
 * media store in the shared folder for that sound, sets it as the default and broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.callerio.twicelyricswallpaper.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; any value other than alarm or notification is also filed
        // under the ringtones folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The category and the type extra are set before the work starts, so the success and the
        // error broadcast both carry them.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            // A missing item or url is raised as an IOException so that it reaches the same error
            // broadcast as a failed copy, with "No track" as its message.
            if (item == null || item.url == null) {
                throw new IOException("No track");
            }
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the url's last path segment, so "more/track_2.wav" gives
            // "track_2.wav"; a url without path segments falls back to "sound".
            String name = Uri.parse(item.url).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "sound";
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // For the three known types exactly one of these flags is true; for any other type
            // none of them is, although the file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file: the track is written through its uri.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null nothing is copied, and the null check after the branch
                // reports it.
                if (uri != null) {
                    copy(openTrack(item, folder), resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing; if it fails, the work stops before
                // any bytes are written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // A file of the same name already in the folder is overwritten by the
                // FileOutputStream.
                File file = new File(dir, name);
                // The file is complete before insert, so the entry's DATA path points at the
                // finished copy.
                copy(openTrack(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // The default is set only after the entry exists; a SecurityException here is a
            // RuntimeException and so also ends in the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset (under folder) or a remote track. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // The folder is joined with "/" only when it is non-empty: folder "audio" and url
        // "more/track_2.wav" open "audio/more/track_2.wav", otherwise the url is opened as it is.
        return item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed in finally even when a read or write fails, so copy takes over
        // both streams from its caller.
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String mimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        // getFileExtensionFromUrl gives "wav" for "track_2.wav"; an unknown or missing extension
        // falls back to "audio/mpeg".
        return type != null ? type : "audio/mpeg";
    }
}
