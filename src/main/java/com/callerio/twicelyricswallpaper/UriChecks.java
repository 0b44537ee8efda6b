/*
 * Classifies link URIs by scheme and formats them for messages: the scheme checks ignore case,
 * normalize rebuilds a phone URI around its stripped number, and getDisplayText with shorten gives
 * readable text of at most 40 characters.
 */
package com.callerio.twicelyricswallpaper;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links that a page follows and makes them readable in messages.
 */
final class UriChecks
{
	/** Display texts longer than this are cut in messages. */
	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriChecks()
	{
	}

	/** A link to one of the app's sections, such as andromo://Gallery188713. */
	static boolean isInternalLink(Uri uri)
	{
		// getScheme() is null for a relative link, and equalsIgnoreCase on the literal then
		// returns false instead of throwing.
		return "andromo".equalsIgnoreCase(uri.getScheme());
	}

	static boolean isWebLink(Uri uri)
	{
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** A phone number URI with its visual separators (spaces, dashes, brackets) dropped. */
	static Uri normalize(Uri uri)
	{
		// The null fragment drops any fragment, so tel:(555) 123-4567 becomes tel:5551234567.
		return Uri.fromParts(uri.getScheme(), PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** The URI without its scheme, as a user reads it: example.com/page, Gallery188713. */
	static String getDisplayText(Uri uri)
	{
		String text = uri.getSchemeSpecificPart();
		if (text == null) {
			return uri.toString();
		}
		return text.startsWith("//") ? text.substring(2) : text;
	}

	static String shorten(String text)
	{
		if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		// Keeps 39 characters and adds the ellipsis, so the result is exactly 40 characters long:
		// a 50-character text keeps its first 39.
		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
