/*
 * Static helpers that turn URIs, URLs and mail details into intents and start them. openUri
 * resolves internal links against the screen's list of section class names and opens either the
 * section or one page of it; openUrl and sendEmail hand off to other apps, sendEmail catching the
 * case where no app can take the mail. isWallpaperUnsupported reads a user restriction through the
 * application instance.
 */
package com.callerio.twicelyricswallpaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.widget.Toast;

/**
 * Builds and starts the intents that hand links and actions to other apps or to the app's sections.
 */
public final class IntentLauncher
{
	/** Extra naming the asset page that an HTML section opens instead of its start page. */
	static final String EXTRA_NAVIGATION_PAGE = "com.callerio.twicelyricswallpaper.NAVIGATION_PAGE";

	private IntentLauncher()
	{
	}

	/**
	 * The intent that opens the URI in the app for its scheme: sms and smsto go to a messaging
	 * app, anything else to a viewer.
	 */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// For "sms:" or "smsto:" links ACTION_SENDTO opens a messaging app on a new message; a
		// null or other scheme gets ACTION_VIEW.
		boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the section that an internal link names by its class's simple name, such as
	 * andromo://Gallery188713; a path (andromo://Html122630/more.html) is the page that an HTML
	 * section opens. Returns false when no section has that name.
	 */
	public static boolean openUri(AndromoActivity activity, Uri uri)
	{
		// The host is the section's simple class name; a link without one cannot name a section.
		String name = uri.getHost();
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (String className : activity.getActivityClasses()) {
			// Matching on "." plus the name keeps "Gallery188713" from matching a class that
			// merely ends in those letters, such as "XGallery188713".
			if (className.endsWith("." + name)) {
				String page = uri.getPath();
				// A path of just "/" or none opens the section's start page; longer paths are
				// passed with their leading slash, as "/more.html".
				if (page != null && page.length() > 1) {
					Intent intent = new Intent().setClassName(activity, className);
					ActivityLauncher.start(activity, intent.putExtra(EXTRA_NAVIGATION_PAGE, page));
				} else {
					activity.openSection(className);
				}
				// The first matching class wins, so the class list's order decides between
				// duplicate simple names.
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the URL in the app that views it; throws ActivityNotFoundException when none can.
	 */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an activity has no task to start into, so Android requires
		// FLAG_ACTIVITY_NEW_TASK there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens a mail app on a message to the address; without one, says so in a toast. */
	public static void sendEmail(Context context, String address, String subject, String text)
	{
		// The mailto URI limits the choice to mail apps; the address is also put in EXTRA_EMAIL
		// for apps that read it there.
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
		// The DISALLOW_SET_WALLPAPER restriction exists from Android 7, so older devices always
		// allow wallpapers.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return false;
		}
		UserManager users = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
		return users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
