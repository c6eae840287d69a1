package com.melrorio.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** RecyclerView that releases its adapter when it is detached from the window. */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }


    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Dropping the adapter on detach lets its views and whatever they hold be released. If the
     * view is attached again, it shows nothing until an adapter is set.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter; the second parameter is "true" so the recycled views are removed too
        swapAdapter(null, true);
    }
}
