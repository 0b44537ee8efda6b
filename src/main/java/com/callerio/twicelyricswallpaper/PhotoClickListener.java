/*
 * One method, called with the tapped item's adapter position.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Receives taps on a gallery's photos by their adapter position.
 */
public interface PhotoClickListener
{
	void onItemClick(int position);
}
