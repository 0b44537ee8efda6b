/*
 * A single hook that the screen's destruction path calls on an adapter.
 */
package com.callerio.twicelyricswallpaper;

/**
 * An adapter that holds resources to release when its screen is destroyed.
 */
public interface Releasable
{
	void release();
}
