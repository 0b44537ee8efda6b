/*
 * Closes the progress dialog and opens the track info dialog for one item. It fills the section's
 * info fields with the item's title and description and leaves artist, album, year and shoutcast
 * blank.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Shows the item's own title and description with every loaded detail empty, the same result as a
 * null trackInfo.
 */
final class Audio473886_ShowTrackInfoRunnable implements Runnable
{
    final Audio473886 audio;
    final AudioItem item;

    Audio473886_ShowTrackInfoRunnable(Audio473886 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);
        Audio473886.clearTrackDetails(audio);

        // Here the views are reset before the fields are filled, the reverse of the order in the
        // track info callback.
        Audio473886.resetInfoViews(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio473886.refreshInfoDescription(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio473894.DIALOG_TRACK_INFO);
    }
}
