/*
 * Checks through the application's package manager whether another app or the system can set a
 * wallpaper, and opens the system picker. The checks take the package manager from
 * AndromoApplication.getInstance(), so they need no activity.
 */
package com.callerio.twicelyricswallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The device's ways of setting a wallpaper besides writing it directly: the "set as" chooser and
 * the system's wallpaper picker.
 */
public final class WallpaperSupport
{
	private WallpaperSupport()
	{
	}

	/** Whether some app takes an image through the "set as" chooser (ACTION_ATTACH_DATA). */
	public static boolean canUseChooser()
	{
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
		return !packageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Whether the system's wallpaper picker can be opened. */
	public static boolean isFallbackAvailable()
	{
		// resolveActivity returns null when no activity handles the action, so this check guards
		// startFallback, whose startActivity would otherwise throw ActivityNotFoundException.
		return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(packageManager()) != null;
	}

	/** Opens the system's wallpaper picker. */
	public static void startFallback(Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	private static PackageManager packageManager()
	{
		return AndromoApplication.getInstance().getPackageManager();
	}
}
