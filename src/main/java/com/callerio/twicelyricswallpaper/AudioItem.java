/*
 * Describes a playable track as a fixed source, location and captions, plus changeable tag fields,
 * and converts it to and from JSON and a Parcel. The source decides what the app may do with a
 * track: assets resolve against the playlist folder, URL items can be downloaded, and anything but
 * an asset can be shared. Playback identity is isSame, which compares only url and source, not
 * captions.
 */
package com.callerio.twicelyricswallpaper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: an asset (its path relative to the playlist's folder), a remote
 * file or a live stream (a URL).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the track type arrays name these in lower case.
     */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Trimmed and upper-cased under Locale.US so the result does not depend on the device
            // locale, e.g. " live " becomes LIVE; an unknown name throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final Source source;
    /** Tags of the track when known; the track arrays give none. */
    public String artist;
    public String album;
    public String year;

    /**
     * One shared instance with a null url, so isSame is false between it and every item, itself
     * included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same as no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file can be downloaded; assets and live streams cannot. */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /** A remote track can be shared by its URL; an asset's path means nothing elsewhere. */
    public boolean isShareable() {
        return source != Source.ASSET;
    }

    /** The same track: the same path or URL from the same source. */
    public boolean isSame(AudioItem other) {
        // A null url never matches, so two items without a url are never the same track.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false; a null second one is handled by isSame.
        return a != null && a.isSame(b);
    }

    /**
     * Only url, title, description and source are written; artist, album and year are carried
     * neither by JSON nor by the parcel.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("title", title)
                .put("description", description)
                .put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // url and source are required and throw JSONException when absent; title and description
        // fall back to null.
        return new AudioItem(json.getString("url"), json.optString("title", null),
                json.optString("description", null), Source.valueOf(json.getString("source")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: url, title, description, then the source
            // name.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
