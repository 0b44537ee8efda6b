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
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank rather than null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The fields are filled and the views updated before the dialog is prepared and shown.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
