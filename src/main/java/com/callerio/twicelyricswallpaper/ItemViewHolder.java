/*
 * Holds a list row's view; adds nothing to RecyclerView.ViewHolder, so adapters share one holder
 * type.
 */
package com.callerio.twicelyricswallpaper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The view holder of the adapters that fill an {@link AndromoRecyclerActivity}.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
{
	public ItemViewHolder(View itemView)
	{
		super(itemView);
	}
}
