package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} whose span count automatically adjusts to keep columns consistent.
 */
public class ColumnGridLayoutManager extends GridLayoutManager{
    /**
     * A weak reference, so the layout manager does not keep the RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the count last passed to setSpanCount. Each recalculation uses it as the baseline, and
     * applies its adjusted count through super.setSpanCount, which leaves the baseline as it is.
     */
    protected int spanCount;

    /**
     * Construct a new {@link ColumnGridLayoutManager}.
     *
     * @param context  The context to use
     * @param spanCount The span count to be used as a baseline for column widths.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns a span count adjusted to make grid column widths consistent without user having to set span count manually.
     *
     * @param desiredSpanCount Span count used as the baseline for the column width.
     * @return Adjusted span count, or the desired one if no adjustment applies yet.
     */
    protected final int calculateSpanCount(final int desiredSpanCount) {
        // Until the view has been measured (width 0), this returns the desired count and registers
        // a listener that recalculates after layout. Phones always keep the desired count.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return desiredSpanCount;
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener listener =
                    new SpanCountLayoutListener(recyclerView);
            observer.addOnGlobalLayoutListener(listener);
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int minColumnWidth, lastSpanDiff = Integer.MAX_VALUE, spanDiff, minSpanDiff =
                        Integer.MAX_VALUE, minSpanCount = desiredSpanCount, screenWidth,
                        recyclerViewWidth = recyclerView.getWidth();
                minColumnWidth = (screenWidth =
                        ScreenUtils.getScreenWidth(context)) / desiredSpanCount;
                final int MAX_LANDSCAPE_COLUMNS = 9;
                // Tries counts from desired to desired+8 and picks the one whose column width is
                // closest to screenWidth/desired. It stops once the gap grows. For example, with
                // screen 1200, desired 3 and view 1600, the target is 400. A count of 3 gives 533,
                // 4 gives 400 and 5 gives 320, so the result is 4.
                for (int i = 0; i < MAX_LANDSCAPE_COLUMNS; i++) {
                    int currSpanCount = desiredSpanCount + i;
                    int currColumnWidth = recyclerViewWidth / currSpanCount;
                    spanDiff = Math.abs(currColumnWidth - minColumnWidth);
                    if (spanDiff < minSpanDiff) {
                        minSpanDiff = spanDiff;
                        minSpanCount = currSpanCount;
                    } else if (spanDiff > lastSpanDiff) break;
                    lastSpanDiff = spanDiff;
                }
                return minSpanCount;
            }
        }
        return desiredSpanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView = null;

        public SpanCountLayoutListener(RecyclerView v) {
            this.recyclerView = v;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once. If the width is still 0,
            // calculateSpanCount registers a new one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Stored as the baseline that later recalculations start from.
        this.spanCount = spanCount;
    }
}
