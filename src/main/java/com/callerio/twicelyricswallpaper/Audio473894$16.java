package com.callerio.twicelyricswallpaper;

/**
 * Receives the result of loading the track info for an {@link AudioItem}.
 */
final class Audio473894$16 implements PlaylistLoaderHost.LoadCallback
{
    final Audio473894 audio;
    final AudioItem item;

    Audio473894$16(Audio473894 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        audio.showTrackInfo(item, loadResult);
    }
    
    /**
     * Keeps the page that failed to load when the status is -3 or -1.
     * @param html The page that resulted in the error.
     * @param loadStatus The status of the load.
     */
    @Override
    public final void onLoadError(String html, int loadStatus)
    {
        // Only statuses -3 and -1 keep the page in lastBadHtml. Other errors leave the earlier
        // value in place.
        if (loadStatus == -3 || loadStatus == -1) {
            audio.lastBadHtml = html;
        }
    }

}
