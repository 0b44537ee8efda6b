/*
 * Fills an Audio473898's info fields from a fetched TrackInfo and opens the track info dialog,
 * with title and description taken from the item in every case.
 */
package com.callerio.twicelyricswallpaper;

final class Audio473898_TrackInfoCallback implements TrackInfoCallback {

    final Audio473898 audio;
    final AudioItem item;

    Audio473898_TrackInfoCallback(Audio473898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Any progress dialog is removed before the fields are reset and the track info dialog is shown.
        audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);
        Audio473898.clearTrackDetails(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        }
        else {
            // With no TrackInfo, empty strings rather than null are stored for artist, album and
            // year.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio473898.refreshInfoDescription(audio);
        audio.showingTrackInfo = true;
        // Views are reset here only after the fields are filled, unlike
        // Audio473898_ShowTrackInfoRunnable, which resets them first.
        Audio473898.resetInfoViews(audio);
        audio.showDialog(Audio473894.DIALOG_TRACK_INFO);
    }

}
