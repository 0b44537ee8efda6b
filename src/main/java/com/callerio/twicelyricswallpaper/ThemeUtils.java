/*
 * Wraps theme lookups: single attributes are resolved against the context's theme, and a style's
 * two text colors are read through a TypedArray. obtainStyle pairs with the two getters, and each
 * getter recycles the array, so only one getter may be called on each array that obtainStyle
 * returns.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme and from theme styles such as the toolbar's.
 */
public final class ThemeUtils
{
	/** The attributes that {@link #obtainStyle} reads, in this order. */
	private static final int[] STYLE_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

	private ThemeUtils()
	{
	}

	/** The resource id that the theme attribute refers to, or 0. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true the lookup follows references to the final value; resourceId is 0
		// when the attribute holds a literal such as a color rather than a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The theme attribute's color, or 0 if the theme does not set it. */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// The default 0 is transparent black, so a caller cannot tell an unset attribute from a
		// transparent color.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The text colors of a style; read them with getForegroundColor and getSecondaryColor. */
	public static TypedArray obtainStyle(Context context, int styleResId)
	{
		return context.obtainStyledAttributes(styleResId, STYLE_COLORS);
	}

	/** The style's primary text color (white if unset); recycles the style. */
	public static int getForegroundColor(TypedArray style)
	{
		// Indexes follow STYLE_COLORS: 0 is textColorPrimary and 1 is textColorSecondary.
		int color = style.getColor(0, 0xFFFFFFFF);
		style.recycle();
		return color;
	}

	/** The style's secondary text color, or defaultColor; recycles the style. */
	public static int getSecondaryColor(TypedArray style, int defaultColor)
	{
		// A style already passed to getForegroundColor is recycled, so reading both colors takes
		// two calls to obtainStyle.
		int color = style.getColor(1, defaultColor);
		style.recycle();
		return color;
	}
}
