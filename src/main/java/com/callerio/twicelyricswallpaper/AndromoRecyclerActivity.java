package com.callerio.twicelyricswallpaper;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

/**
 * Use this as the base class for Activities that show their content in a
 * {@link RecyclerView}.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

	/**
	 * Provided so that we can stop the recyclerView scrolling (if scroll is animating)
	 * before leaving the activity.
	 */
	protected RecyclerView recyclerView;
	/**
	 * See {@link #createAdapter()}. Used to pass on cursors and positions if the adapter
	 * is a {@link CursorConsumer} or a {@link PositionAware}, and released when the
	 * activity is destroyed if it is a {@link Releasable}.
	 */
	private RecyclerView.Adapter<ItemViewHolder> adapter;
	/**
	 * See {@link #createAdapter()}.
	 */
	private RecyclerView.LayoutManager layoutManager;
	

	/**
	 * Implementations of this method should return the adapter that is used with the
	 * subclass.
	 * 
	 * @return The adapter that this instance should use to populate the recycler.
	 */
	protected abstract RecyclerView.Adapter<ItemViewHolder> createAdapter();
	

	/**
	 * Stopping the scroll here means no fling animation keeps running while the activity finishes.
	 */
	@Override
    public void onBackPressed()
    {
		// Stop any scroll animation before leaving the activity.
        if (recyclerView != null) {
        	recyclerView.stopScroll();
        }

        super.onBackPressed();
    }
	

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view must contain a RecyclerView with the ID recycler. Without it,
		// findViewById returns null and the next line throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the recycler skip resizing itself when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);		
		
		// createAdapter is called once per onCreate. The instance is kept so cursors, positions
		// and the release call can reach it.
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
		
        // A refresh runs when the activity is not ready or when one was requested earlier.
        if (!isReady(this) || refreshPending)
            refresh();
	}
	
	/**
	 * Passes the position on to the adapter if the adapter is a {@link PositionAware}.
	 */
	@Override
	protected final void onPositionChanged(int position) {
		// Adapters that do not implement PositionAware never see position changes.
		if (adapter != null && adapter instanceof PositionAware) {
			((PositionAware) adapter).setPosition(position);
		}
	}
	
	
	/**
	 * If the adapter implements {@link Releasable}, it is released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// instanceof is false for a null adapter, so no separate null check is needed.
		if (adapter instanceof Releasable) {
			((Releasable) adapter).release();
		}
	}
	
	
	@Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (useTransitions) {
	        // Postpone the enter transition until the recycler is about to be drawn.
	        supportPostponeEnterTransition();
	        // The listener removes itself on the first pre-draw, so the postponed transition
	        // starts only once. Returning true lets that frame draw.
	        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	
	            @Override
	            public boolean onPreDraw() {
	                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
	                supportStartPostponedEnterTransition();
	                return true;
	            }
	        });
        }
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	/**
	 * Sets the cursor of the adapter, if this adapter implements {@link CursorConsumer}.
	 * 
	 * @param cursor the new cursor to set.
	 */
	protected final void swapCursor(Cursor cursor) {
		// When the adapter is not a CursorConsumer, the cursor is ignored.
		if (adapter instanceof CursorConsumer) {
			((CursorConsumer) adapter).swapCursor(cursor);
		}
	}
}
