/*
 * Items are keyed by URI in a ConcurrentHashMap. Setters create an item on demand through item(),
 * while getters return CacheItem.empty() for unknown keys and never add one. merge lays another
 * map's items over this one and deletes files that a pinned item gives up; write and read move the
 * whole map to and from a tab-separated file. statusListener hears every setStatus, and
 * deleteListener hears the outcome of each delete that merge starts.
 */
package com.callerio.twicelyricswallpaper;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache in memory: remote URI to CacheItem. Downloaded files live in one directory,
 * the app's external cache directory; an item keeps only its file name there. A cache file holds
 * one line per item: URI, status, pinned, file name and progress, separated by tabs.
 */
public class AudioCacheMap
{
    /**
     * A single map without a delete listener, shared by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface ItemDeleteListener
    {
        void onItemDeleted(String filename, String path, boolean success);
    }

    ItemDeleteListener deleteListener;
    StatusCallback statusListener;
    /**
     * A ConcurrentHashMap rejects null keys, which is why the lookups below guard against null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item on first use, so every setter works for an unknown key.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns an empty item for an unknown key.
     */
    public CacheItem getItem(String key)
    {
        // Unknown and null keys get CacheItem.empty() and leave the map unchanged.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        // The listener is called on the caller's thread, after the status is stored.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    /**
     * Reads the pinned flag, not the status.
     */
    public boolean isCached(String key)
    {
        return getItem(key).pinned;
    }

    public void setCached(String key, boolean cached)
    {
        item(key).pinned = cached;
    }

    public void setFileName(String key, String filename)
    {
        // Only the bare file name is stored; getPath joins it with the cache directory.
        item(key).path = filename;
    }

    public String getDirectory()
    {
        // Needs AndromoApplication.onCreate to have run, since it reads the static application
        // instance.
        return new File(AndromoApplication.getInstance().getExternalCacheDir(), "audio").getPath();
    }

    /**
     * The full path of an item's file, or "" while it has no file name. A key that is no item is
     * taken as a file name in the cache directory.
     */
    public String getPath(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.path : key;
        // An item path of "ab_song.mp3" gives the external cache dir plus "/audio/ab_song.mp3". An
        // item with an empty path gives "", and a null key also gives "".
        return (name != null && name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The URI's last segment made safe for a file name, after a hash of the whole URI so that
     * equal names from different URIs differ.
     */
    public String makeFileName(String uri)
    {
        // For a URI ending "/b%20c.mp3", the last segment decodes to "b c.mp3" and becomes
        // "b_c.mp3", giving the hex hash of the whole URI, then "_b_c.mp3". A URI with no path
        // segment gives the hash followed by "_".
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Lays other's items over this map's. A cached item is kept over one that isn't; when a
     * cached item is replaced by one with another file, its own file is deleted and reported to
     * deleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            // An unpinned incoming item never replaces a pinned one. When both are pinned, the
            // incoming item wins, and the old file is deleted only if the file names differ.
            if (mine != null && mine.pinned) {
                if (!theirs.pinned) {
                    continue;
                }
                if (!mine.path.equals(theirs.path)) {
                    // The path is taken before the put, so it still names this map's old file. The
                    // listener is captured now, and it is called later, when the delete task
                    // finishes.
                    final String path = getPath(key);
                    final ItemDeleteListener listener = deleteListener;
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success)
                        {
                            if (listener != null) {
                                listener.onItemDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
            // Every other case, including a key that is new here, takes the incoming item object
            // as it is.
            items.put(key, theirs);
        }
    }

    /**
     * Writes to a temporary file of its own first, so that a failed write leaves the old file
     * whole and two writers of one file do not mix their lines.
     */
    public void write(File file) throws IOException
    {
        // The temporary file sits in the target's directory so the rename stays on one file
        // system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Keys and file names must hold no tab or newline, since read splits lines on
                // those characters and rejects any line without exactly five fields.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.pinned + "\t"
                        + item.path + "\t" + item.progress + "\n");
            }
        }
        finally {
            writer.close();
        }
        // When the rename fails, the temporary file is removed and the old file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so a line with an empty file name
                // still splits into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad line in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.path = fields[3];
                item.progress = Integer.parseInt(fields[4]);
                map.items.put(fields[0], item);
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Bad line in " + file, e);
        }
        finally {
            reader.close();
        }
        return map;
    }
}
