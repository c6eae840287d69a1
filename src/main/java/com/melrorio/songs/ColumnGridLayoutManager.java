/*
 * Chooses the grid's span count from the attached RecyclerView's measured width. On attach it
 * keeps the view in a weak reference and computes a count from the constructor's column count. If
 * the view has no width yet, a one-shot global layout listener recomputes the count after layout.
 * Only on large screens can the count differ from the base count.
 */
package com.melrorio.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {
	/** The count given to the constructor, where each calculation starts. */
	protected final int columns;
	/**
	 * A weak reference, so the manager does not keep a view alive. It is emptied on detach, which
	 * makes calculateSpanCount return the base count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
	}
	
	// Picks the column count, starting at the given one, whose tile width comes closest to the preferred width
	protected final int calculateSpanCount(int columns) {
		RecyclerView recyclerView = recyclerViewRef.get();
		
		if (recyclerView == null) {
			return columns;
		}
		
		final int recyclerWidth = recyclerView.getWidth();
		
		if (recyclerWidth == 0) {			
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
		
			return columns;
		}
		
		int bestColumns = columns;
		
		Context context = recyclerView.getContext();
		
		if (DisplayUtils.isLargeScreen(context)) {
			// Example: screen width 1200 and columns 3 give a tileWidth of 400. With a recycler
			// width of 1000, c=3 gives a range of 67. Then c=4 gives 150, which exceeds 67, so the
			// loop breaks and the result is 3.
			int minRange = Integer.MAX_VALUE;
			int prevMinRange = Integer.MAX_VALUE;			
			int minRangeColumns = bestColumns;
			int rangeTries = 9;
			final int tileWidth = DisplayUtils.getScreenWidth(context) / columns;
			
			for(int i = 0; i < rangeTries; i++) {
				int c = columns + i;
				int range = Math.abs(recyclerWidth / c - tileWidth);
				
				if (range < minRange) {
					minRange = range;
					minRangeColumns = c;
				}
				else if (range > prevMinRange) {
					break;
				}
				
				prevMinRange = range;
			}
			
			bestColumns = minRangeColumns;
		}
		
		return bestColumns;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// Starting from the constructor's count, and not from the current span count, keeps a count
		// raised by an earlier attach from being raised again.
		setSpanCount(calculateSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	final protected class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener first makes it run only once; the removal method has a
                // different name below Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
			
			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			
			layoutManager.setSpanCount( calculateSpanCount(columns) );
		}
	}
}
