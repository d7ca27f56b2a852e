/*
 * A GridLayoutManager that, once attached to a RecyclerView, picks a column count so each column
 * is close to the screen width divided by the requested count. When the view's width is still
 * zero, a one-shot global layout listener repeats the computation after layout. When DisplayUtils
 * turns adaptive columns off, the requested count is kept.
 */
package com.elrizo.RaftaarSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach, so computeSpanCount then returns its minimum without touching any view.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount; after attach it holds the computed count,
     * which later computations use as their minimum.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries up to nine counts from the minimum upward and keeps the one whose column width is
     * nearest the desired width.
     */
    protected final int computeSpanCount(int minSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Width not known yet: recompute the span count once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return minSpanCount;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        int desiredWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
        int columnWidth = 0;
        int columnCount = minSpanCount;
        int columnCountsToTry = 9;
        int minWidthDiff = Integer.MAX_VALUE;
        int prevWidthDiff = Integer.MAX_VALUE;

        // With desired width 540 and view width 1800: 2 columns give 900 (diff 360), 3 give 600
        // (diff 60), 4 give 450 (diff 90), so 3 is returned.
        for (int i = 0; i < columnCountsToTry; i++) {
            int compColumnCount = minSpanCount + i;
            columnWidth = (recyclerViewWidth / compColumnCount);

            int widthDiff = Math.abs(columnWidth - desiredWidth);

            if (widthDiff < minWidthDiff) {
                minWidthDiff = widthDiff;
                columnCount = compColumnCount;
            }
            else if (widthDiff > prevWidthDiff) {
                return columnCount;
            }
            prevWidthDiff = widthDiff;
        }
        return columnCount;
    }
}
