/*
 * Shows one photo of the Gallery188717 set, passing its asset folder, photo list and title upward.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Gallery188717's detail screen.
 */
public class Gallery188717_Content extends PhotoContentActivity
{
	public Gallery188717_Content()
	{
		super("Gallery188717/gallery_904210_548182_188717", R.array.Gallery188717_photo_files, R.string.Gallery188717_activity_title);
	}
}
