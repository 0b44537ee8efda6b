/*
 * Forwards a finished stream info load for one item to the section's showTrackInfo. It also
 * records in the section's lastBadUrl the stream URL of a load that failed with an HTTP error or
 * an unreadable status.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Receives the result of loading the track info for an {@link AudioItem}.
 */
final class Audio473894_LoadCallback implements PlaylistLoaderHost.LoadCallback
{
    final Audio473894 audio;
    final AudioItem item;

    Audio473894_LoadCallback(Audio473894 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        // The item captured at creation, not the result, decides which track the shown info
        // belongs to.
        audio.showTrackInfo(item, loadResult);
    }
    
    /**
     * Keeps the stream whose server refused its status page or answered with something else.
     * @param url The stream whose status page failed.
     * @param loadStatus The status of the load.
     */
    @Override
    public final void onLoadError(String url, int loadStatus)
    {
        // Only these two statuses keep the stream in lastBadUrl. Other errors leave the earlier
        // value in place.
        if (loadStatus == PlaylistLoaderHost.ERROR_HTTP || loadStatus == PlaylistLoaderHost.ERROR_UNREADABLE) {
            audio.lastBadUrl = url;
        }
    }

}
