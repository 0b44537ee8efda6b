package com.callerio.twicelyricswallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.widget.Toast;

/**
 * Hands actions to other apps.
 */
public final class IntentLauncher
{
	private IntentLauncher()
	{
	}

	/** Opens a mail app on a message to the address; without one, says so in a toast. */
	public static void sendEmail(Context context, String address, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}

	/** Whether the device's user may not set a wallpaper (a user restriction, Android 7 on). */
	public static boolean isWallpaperUnsupported()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return false;
		}
		UserManager users = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
		return users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
