package com.callerio.twicelyricswallpaper;

/**
 * The download cache as its clients see it; AudioCacheService implements it.
 */
public interface CacheState
{
}
