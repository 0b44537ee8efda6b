package com.callerio.twicelyricswallpaper;

/**
 * Receives the result of loading the track info for an {@link AudioItem}.
 */
final class Audio473886_LoadCallback implements PlaylistLoaderHost.LoadCallback
{
    final Audio473886 audio;
    final AudioItem item;

    Audio473886_LoadCallback(Audio473886 audio, AudioItem item)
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
     * Keeps the page that failed to load when the server refused it or did not answer with one.
     * @param html The page that resulted in the error.
     * @param loadStatus The status of the load.
     */
    @Override
    public final void onLoadError(String html, int loadStatus)
    {
        // Only these two statuses keep the page in lastBadHtml. Other errors leave the earlier
        // value in place.
        if (loadStatus == PlaylistLoaderHost.ERROR_HTTP || loadStatus == PlaylistLoaderHost.ERROR_UNREADABLE) {
            audio.lastBadHtml = html;
        }
    }

}
