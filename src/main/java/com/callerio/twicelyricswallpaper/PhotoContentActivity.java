/*
 * Base for each gallery's detail screen: subclasses pass an asset folder, a photo list resource
 * and a title resource. setupContentView builds the asset path of the chosen photo and shows it
 * through ImageLoader, straight from the cache or later by callback.
 */
package com.callerio.twicelyricswallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * A gallery's detail screen: shows the photo at the "index_position" extra.
 */
public abstract class PhotoContentActivity extends AndromoActivity
{
	private final String folder;
	private final int photoFilesId;
	private final int titleId;

	protected PhotoContentActivity(String folder, int photoFilesId, int titleId)
	{
		this.folder = folder;
		this.photoFilesId = photoFilesId;
		this.titleId = titleId;
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.photo_content);
		String[] photoFiles = getResources().getStringArray(photoFilesId);
		// Example: photo list ["a.jpg", "b.jpg"] with index_position 1 gives folder + "/b.jpg";
		// without the extra the first photo is shown, and the index must lie within the list.
		String path = folder + "/" + photoFiles[getIntent().getIntExtra("index_position", 0)];
		ImageView photo = (ImageView) findViewById(R.id.photo);
		// The tag is set before loading so the callback can tell whether this view still wants
		// this path.
		photo.setTag(path);
		BitmapDrawable image = ImageLoader.getInstance(this).load(path, new ImageLoadCallback(photo, path));
		// A cached image comes back at once and no callback will follow, so the tag is cleared
		// here.
		if (image != null) {
			photo.setImageDrawable(image);
			photo.setTag(null);
		}
	}

	@Override
	protected final boolean hasNavigationDrawer()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Every photo screen lists the same section classes for internal links.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Photo";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(titleId);
	}

	@Override
	protected final boolean shouldShowPrompt()
	{
		return new PromptHelper().isEnabled(this, "none");
	}
}
