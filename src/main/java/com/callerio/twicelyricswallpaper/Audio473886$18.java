package com.callerio.twicelyricswallpaper;

/**
 * Shows the item's own title and description with every loaded detail empty, the same result as a
 * null trackInfo.
 */
final class Audio473886$18 implements Runnable
{
    final Audio473886 audio;
    final AudioItem item;

    Audio473886$18(Audio473886 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio473886.clearTrackDetails(audio);

        Audio473886.resetInfoViews(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio473886.refreshInfoDescription(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
