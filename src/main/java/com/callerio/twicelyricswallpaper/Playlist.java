/*
 * Holds an ordered list of tracks, the selected index and a shuffle order, and moves the selection
 * through advance() and previous() by play order under the repeat and shuffle modes.
 * PlaylistLoader stores a playlist as a JSON file in private storage and reads it back in two
 * steps, load() then build(). PlaylistExpander builds a playlist from a screen's parallel track
 * arrays, listing asset folders through the static assets, which only its Context constructor
 * sets, so that constructor must run before any folder entry is expanded. Loader and expander
 * share LoaderState and can be stopped from another thread.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem}s under a key such as "Audio473894/playlist_..."; the part of the key
 * before its last slash is the asset folder that the items' paths are relative to.
 */
public class Playlist {

    /**
     * OFF stops after the last track, ONE_TRACK repeats a track that ends, ALL_TRACKS starts over
     * after the last; see advance().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The screens expand their playlists only automatically (on start, and again on refresh).
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * AUTOMATIC when a track ends by itself, MANUAL for a user's skip; only AUTOMATIC is held back
     * by the repeat mode.
     */
    public enum TrackAdvance { AUTOMATIC, MANUAL }

    /**
     * Assets of the application, kept from the first {@link PlaylistExpander#PlaylistExpander(Context)}
     * so that the expander a playlist manager builds from a key and a name can list asset folders.
     */
    private static AssetManager assets;

    /**
     * The playlist's key: isSamePlaylist compares it and folder is taken from it.
     */
    public final String id;
    public final String name;
    /** Asset folder of the items; "" when the key names none. */
    public final String folder;
    /**
     * Null when built or loaded without one.
     */
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the screen that owns the playlist. */
    public String ownerName;
    /** What the player does with the playlist, as the screen last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The list given to the constructor is kept, not copied; PlaylistExpander.build hands it a
     * fresh list.
     */
    private final List<AudioItem> items;
    /** Index of the selected track; -1 for none. */
    private int currentIndex = -1;
    /** Play order while shuffled: a permutation of the item indexes. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(id);
        this.items = items;
    }

    private static String folderOf(String key) {
        int slash = key == null ? -1 : key.lastIndexOf('/');
        // "Audio473894/playlist_x" gives "Audio473894", "a/b/c" gives "a/b", and a key without a
        // slash, or null, gives "".
        return slash < 0 ? "" : key.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at the index, or <code>null</code> for an index out of range.
     */
    public AudioItem getItem(int index) {
        // The no-selection index -1 gives null, so getCurrentItem is null while nothing is
        // selected.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the size, and the shuffle order is not rebuilt, so the new track
        // keeps its old place in that order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A track can be played when it has a path or URL. */
    public boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        // A null or empty url, or an index out of range, makes the track unplayable.
        return item != null && item.url != null && item.url.length() > 0;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** @return the index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the earlier index wins.
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this path or URL, or -1. */
    public int indexOfUrl(String url) {
        // A null url ends the loop at once and gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same key, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even for the same object; matches() covers that case with
        // its identity check first.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean matchesTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared position by position, so the same tracks in another order do not match.
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks and the same track selected. */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Also needs the same selection, so selecting another track ends the match.
        return isSamePlaylist(other) && matchesTracks(other) && currentIndex == other.currentIndex;
    }

    /**
     * The screen and the player share playlists without locks, so they change them on the main
     * thread only.
     */
    public static void checkState() {
        // A background thread has no looper or another one, so the call throws there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists change on the main thread only");
        }
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE; it starts with the current
     * track, so that the others all follow it.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Example with five tracks and track 3 selected: shuffling [0,1,2,3,4] may give
        // [4,0,3,1,2]; moving 3 to the front gives [3,4,0,1,2].
        Collections.shuffle(indexes);
        // With no valid selection (-1) the whole order stays random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value 3, not the element at position 3, which
            // remove(int) would do.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Built on first use and rebuilt when the track count changed; a rebuild puts the
            // current track first again.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode is the identity order, built anew on each call.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the sequence, as for the no-selection index -1.
        return -1;
    }

    /**
     * Selects the next track in play order. A track that ends (AUTOMATIC) repeats under
     * ONE_TRACK, and at the end of the list playback stops unless ALL_TRACKS starts it over; a
     * skip (MANUAL) always moves on, from the last track to the first.
     *
     * @return false when there is no next track.
     */
    public boolean advance(TrackAdvance how) {
        // An empty list has no play order; sequence[0] below needs at least one entry.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under ONE_TRACK stays selected; a manual skip falls through and moves
        // on.
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playOrder();
        // With no selection position is -1, so position + 1 selects the first track of the play
        // order.
        int position = positionOf(sequence, currentIndex);
        // Example: order [2,0,1] with track 0 selected gives position 1, so track 1 comes next.
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
            return true;
        }
        // At the end of the order an ending track stops playback and leaves the selection
        // unchanged, unless ALL_TRACKS is set.
        if (how == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // Wraps to the start of the order: a skip from the last track, or ALL_TRACKS after it
        // ends.
        currentIndex = sequence[0];
        return true;
    }

    /**
     * Selects the previous track in play order, from the first track the last.
     *
     * @return false for an empty playlist.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] sequence = playOrder();
        int position = positionOf(sequence, currentIndex);
        // Position 0 or -1 (no selection) wraps to the last entry: with order [2,0,1], previous
        // from track 2 selects track 1.
        currentIndex = sequence[position > 0 ? position - 1 : sequence.length - 1];
        return true;
    }

    /**
     * An asset entry whose file name ends with "/" is a folder: expanding it lists its files.
     */
    private static boolean isFolder(AudioItem.Source source, String file) {
        // Only asset entries can be folders; another source whose name ends in "/" is a single
        // track.
        return source == AudioItem.Source.ASSET && file.endsWith("/");
    }

    /**
     * A list is expandable when one of its entries is an asset folder, so that its tracks are
     * found by the playlist manager and kept in the playlist file.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // The arrays are parallel, so types needs at least as many entries as files.
        for (int i = 0; i < files.length; i++) {
            if (isFolder(AudioItem.Source.fromType(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. The time stamp of
     * the file is its last modification.
     */
    public static class PlaylistLoader {

        /**
         * Each loader or expander starts QUEUED, goes RUNNING and ends FINISHED, FAILED or
         * CANCELLED; RUNNING and FINISHED never replace CANCELLED.
         */
        public enum LoaderState { QUEUED, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.QUEUED;
        /** Time stamp of the file last loaded, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * Set by the constructor for save(), or by build() after a load.
         */
        private Playlist playlist;
        /**
         * The raw JSON read by the last load(); build() parses it.
         */
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isQueued() {
            return state == LoaderState.QUEUED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its time stamp; {@link #build(Context)} makes the playlist of it.
         *
         * @throws FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
            try {
                File file = context.getFileStreamPath(filename);
                // Opening throws FileNotFoundException for a missing file, before the time stamp
                // is read.
                InputStream in = context.openFileInput(filename);
                lastModified = file.lastModified();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Stops early on a cancel, leaving only the bytes read so far in text; read
                    // returns -1 at the end of the file.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A read failure marks the loader FAILED, even after a cancel, and still reaches
                // the caller.
                state = LoaderState.FAILED;
                throw e;
            }
            // FINISHED only when no cancel came during the read.
            finish();
        }

        /**
         * Makes the playlist of the file that was loaded.
         *
         * @throws IOException if the file does not hold a playlist.
         */
        public Playlist build(Context context) throws IOException {
            try {
                // Needs a successful load() first, since text holds that file's JSON.
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                // A missing id fails the build with JSONException; a missing name or ownerName
                // gives null.
                playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
                // An absent key gives null, so a file without shuffleMode or repeatMode leaves
                // them null rather than SEQUENTIAL or OFF; an unknown name throws
                // IllegalArgumentException from Enum.valueOf.
                playlist.expandMode = valueOf(ExpandMode.class, json, "expandMode");
                playlist.shuffleMode = valueOf(ShuffleMode.class, json, "shuffleMode");
                playlist.repeatMode = valueOf(RepeatMode.class, json, "repeatMode");
                playlist.ownerName = json.optString("ownerName", null);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist given to the constructor to the file.
         */
        public void save(Context context, String filename) throws IOException {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
            try {
                JSONArray array = new JSONArray();
                // Needs a playlist, given to the constructor or made by build().
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                // org.json drops a key whose value is put as null, so a null name, mode or owner
                // is left out and reads back as null in build().
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("expandMode", nameOf(playlist.expandMode))
                        .put("shuffleMode", nameOf(playlist.shuffleMode))
                        .put("repeatMode", nameOf(playlist.repeatMode))
                        .put("ownerName", playlist.ownerName)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8 on both sides, matching load().
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Keeps a null mode null, so put() leaves its key out.
         */
        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, JSONObject json, String key)
                throws JSONException {
            // has() lets a missing key read as null instead of throwing.
            return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
        }

        /**
         * A cancel during the work wins over success.
         */
        private void finish() {
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist under a key from the four track arrays (files, titles, descriptions,
     * types); an asset folder entry becomes one track for each file in the folder.
     */
    public static class PlaylistExpander {

        public String key;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        /**
         * Volatile because cancel() may run on another thread while expand() loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.QUEUED;
        /**
         * Accumulates across expand calls: each call appends to the tracks already added.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Only records the application's assets for all expanders; key and name stay null.
         */
        public PlaylistExpander(Context context) {
            // The application context, so the static field holds no activity.
            assets = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public boolean isQueued() {
            return state == PlaylistLoader.LoaderState.QUEUED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops an expansion under way; may be called from another thread. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Adds the tracks of the arrays, which are parallel: entry i of each describes one track
         * or one asset folder. A folder that cannot be listed fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Example: key "Audio1/playlist_x" gives folder "Audio1".
            String folder = folderOf(key);
            // A cancel stops before the next entry and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (!isFolder(source, files[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    continue;
                }
                // A folder entry "songs/" under folder "Audio1" is listed at "Audio1/songs/"; a
                // key without a folder lists "songs/" itself.
                String path = folder.length() > 0 ? folder + "/" + files[i] : files[i];
                try {
                    if (assets == null) {
                        throw new IOException("No assets to list " + path);
                    }
                    // The trailing slash is cut before listing: "Audio1/songs/" becomes
                    // "Audio1/songs".
                    String[] names = assets.list(path.substring(0, path.length() - 1));
                    // Sorted so the tracks come in name order on every expansion.
                    Arrays.sort(names);
                    for (String file : names) {
                        int dot = file.lastIndexOf('.');
                        // Each path stays relative to the playlist folder like the entry: "songs/"
                        // plus "a.mp3" gives "songs/a.mp3", titled "a". dot > 0 keeps a name like
                        // ".x" whole, and every file shares the folder entry's description.
                        items.add(new AudioItem(files[i] + file,
                                dot > 0 ? file.substring(0, dot) : file, descriptions[i], source));
                    }
                } catch (IOException e) {
                    // Stops at the first folder that cannot be listed; build() then returns null.
                    state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            // A cancel is kept; otherwise the expansion is FINISHED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** Adds the tracks of the four track arrays of a screen's resources. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesId), r.getStringArray(titlesId),
                    r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        /**
         * @return the playlist, or <code>null</code> if the expansion failed.
         */
        public Playlist build() {
            // Only FAILED returns null; a cancelled expander still builds a playlist of the tracks
            // added before the cancel.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // A copy, so later expand calls do not change the built playlist.
            Playlist playlist = new Playlist(key, name, new ArrayList<AudioItem>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            return playlist;
        }
    }
}
