/*
 * Maps the links a page hands to other apps to the URIs that are actually started.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links that a page hands to other apps into the URIs that are started.
 */
final class FallbackIntents
{
	/**
	 * Holds static helpers only, so no instances are made.
	 */
	private FallbackIntents()
	{
	}

	/** The URI that is started for a link of the given request code: the link itself. */
	static Uri withCode(Uri uri, int code)
	{
		return uri;
	}

	/**
	 * The URI to open outside the WebView: for an intent: link, its browser_fallback_url or else
	 * its data; any other link as it is.
	 */
	static Uri toFallbackUri(Uri uri) throws URISyntaxException
	{
		if (!"intent".equalsIgnoreCase(uri.getScheme())) {
			return uri;
		}
		// Parses the intent: link into an Intent; a malformed link throws URISyntaxException to
		// the caller.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		String fallback = intent.getStringExtra("browser_fallback_url");
		// A fallback extra wins over the intent's data; with neither, the result is null.
		return fallback != null ? Uri.parse(fallback) : intent.getData();
	}
}
