/*
 * Shows one photo of the Gallery188716 set, passing its asset folder, photo list and title upward.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Gallery188716's detail screen.
 */
public class Gallery188716_Content extends PhotoContentActivity
{
	public Gallery188716_Content()
	{
		super("Gallery188716/gallery_904210_548182_188716", R.array.Gallery188716_photo_files, R.string.Gallery188716_activity_title);
	}
}
