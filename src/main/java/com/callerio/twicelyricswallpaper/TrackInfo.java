/*
 * Holds the artist, album and year that MediaMetadataRetriever extracts for one track; read fills
 * all three from a retriever that the caller has opened and still owns.
 */
package com.callerio.twicelyricswallpaper;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track: artist, album and year; a tag the track lacks is null.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
