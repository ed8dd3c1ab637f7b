/*
 * A RecyclerView that drops its adapter each time it is detached from the window, so its item
 * views are recycled rather than left holding the old adapter's data.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context ctx) {
        super(ctx);
    }

    public DetachingRecyclerView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public DetachingRecyclerView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * After this runs the adapter is null, so a view that is attached again shows no items until a
     * new adapter is set.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

		// Remove the adapter and recycle the existing views
		swapAdapter(null, true);
    }

}
