/*
 * Shows one photo of the Gallery188713 set, passing its asset folder, photo list and title upward.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Gallery188713's detail screen.
 */
public class Gallery188713_Content extends PhotoContentActivity
{
	public Gallery188713_Content()
	{
		super("Gallery188713/gallery_904210_548182_188713", R.array.Gallery188713_photo_files, R.string.Gallery188713_activity_title);
	}
}
