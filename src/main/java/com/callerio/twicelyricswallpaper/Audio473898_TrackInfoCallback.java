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
        // Any dialog 3 is removed before the fields are reset and dialog 2 is shown.
        audio.removeDialog(3);
        Audio473898.clearTrackDetails(audio);
        audio.infoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank rather than null.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio473898.refreshInfoDescription(audio);
        // The fields are filled and the views updated before the dialog is prepared and shown.
        audio.showingTrackInfo = true;
        Audio473898.resetInfoViews(audio);
        audio.showDialog(2);
    }

}
