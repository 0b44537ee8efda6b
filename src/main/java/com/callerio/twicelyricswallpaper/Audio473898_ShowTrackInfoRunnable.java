/*
 * Shows the track info dialog with only the item's title and description: it removes the progress
 * dialog, resets details and views, blanks artist, album, year and shoutcast, and refreshes the
 * description before opening the dialog.
 */
package com.callerio.twicelyricswallpaper;

final class Audio473898_ShowTrackInfoRunnable implements Runnable {

    final Audio473898 audio;
    final AudioItem item;

    Audio473898_ShowTrackInfoRunnable(Audio473898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);
        Audio473898.clearTrackDetails(audio);
        Audio473898.resetInfoViews(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio473898.refreshInfoDescription(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio473894.DIALOG_TRACK_INFO);
    }

}
