/*
 * Gives every grid cell the same one-dp margin on all four sides.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a thin gap (1dp on each side) around the cells of a photo grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
	private final int spacing;

	public GridSpacingDecoration(Context context)
	{
		// Density is pixels per dp, rounded to whole pixels: 3 on a 3.0 screen, 2 on 1.5, 1 on
		// 0.75.
		spacing = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		// Neighbouring cells each add their own margin, so the gap between two cells is twice
		// spacing.
		outRect.set(spacing, spacing, spacing, spacing);
	}
}
