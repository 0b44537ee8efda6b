/*
 * Finishes an asynchronous image load on the main thread, ignoring results for views that have
 * moved on to another path.
 */
package com.callerio.twicelyricswallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows an image that {@link ImageLoader} read in the background, if its view still waits for that
 * path (the view's tag).
 */
public class ImageLoadCallback
{
	private final ImageView view;
	private final String path;

	public ImageLoadCallback(ImageView view, String path)
	{
		this.view = view;
		this.path = path;
	}

	public void onImageLoaded(BitmapDrawable drawable)
	{
		// The tag check drops the image when the view was reused for another path; a null drawable
		// (unreadable asset) leaves the view as it is.
		if (drawable != null && path.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			// Clearing the tag marks the view as done, so a later callback for the same path does
			// nothing.
			view.setTag(null);
		}
	}
}
