/*
 * Forwards playlist load outcomes to an Audio473898: a result goes to showTrackInfo with the
 * stored item, and an ERROR_HTTP or ERROR_UNREADABLE code stores the failing URL in lastBadUrl.
 */
package com.callerio.twicelyricswallpaper;

final class Audio473898_LoadCallback implements PlaylistLoaderHost.LoadCallback {

    final Audio473898 audio;
    final AudioItem item;

    Audio473898_LoadCallback(Audio473898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String url, int result) {
        // Only these two results keep the stream. All other error codes are ignored.
        if (result == PlaylistLoaderHost.ERROR_HTTP || result == PlaylistLoaderHost.ERROR_UNREADABLE) {
            audio.lastBadUrl = url;
        }
    }

}
