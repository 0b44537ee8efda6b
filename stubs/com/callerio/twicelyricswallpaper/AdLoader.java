package com.callerio.twicelyricswallpaper;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Every screen names the ad network "none", so there is no ad to
 * load: the screen's ad layout is hidden.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Resumes ad loading after the screen comes back; with no ad service there is nothing to resume. */
	public static void resume()
	{
	}
}
