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
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("title", title)
                .put("description", description)
                .put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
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
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
