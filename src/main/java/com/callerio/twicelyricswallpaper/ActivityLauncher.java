/*
 * Starts an activity from the calling screen; when no installed activity can handle the intent, it
 * shows a short toast instead of letting ActivityNotFoundException escape.
 */
package com.callerio.twicelyricswallpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher
{
	private ActivityLauncher()
	{
	}

	public static void start(Activity activity, Intent intent)
	{
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.unable_to_open, Toast.LENGTH_SHORT).show();
		}
	}
}
