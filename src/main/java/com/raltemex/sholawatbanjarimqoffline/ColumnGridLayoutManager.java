/*
 * Grid layout manager that, once attached to a RecyclerView, may swap its configured column count
 * for a larger one. The chosen count gives columns whose width best matches a reference width
 * split into the configured count. If the view has no width yet, it keeps the configured count and
 * retries after the next global layout pass. Only the superclass gets the adjusted count, so each
 * recalculation starts again from the configured value.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The configured count, set by the setSpanCount override, and used as the base and the fallback
     * count. Adjusted counts go to the superclass alone.
     */
    protected int spanCount;

    /**
     * Weak, so the manager does not keep a detached view alive; cleared on detach so
     * calculateSpanCount falls back to the configured count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * One-shot listener: it removes itself before recalculating, so each registration runs once.
     */
    protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            // Before JELLY_BEAN only the older remove method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Returns the fallback when no view is attached, when its width is 0, or when no adjustment is
     * wanted. Otherwise it tries counts from the fallback upward, never fewer. Example: fallback 2
     * and reference width 720 give a nominal width of 360. For a 1080 view, 2 columns give 540
     * (off by 180) and 3 give 360 (off by 0). At 4 columns, 270 is off by 90, which is worse than
     * before, so the result is 3.
     */
    protected final int calculateSpanCount(int fallbackSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return fallbackSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // RecyclerView has 0 width. Wait for layout to be finished and retry.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(recyclerView));
            return fallbackSpanCount;
        } else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.shouldAdjustColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int nominalColumnWidth = DisplayUtils.getReferenceWidth(context) / fallbackSpanCount;
                int span = fallbackSpanCount;
                int leastDifference = Integer.MAX_VALUE;
                int leastDifferenceSpanCount = fallbackSpanCount;
                int oldDifference = Integer.MAX_VALUE;

                // try up to 9 span counts and stop once the column width moves away from the nominal one
                while (span < fallbackSpanCount + 9) {
                    int columnWidth = recyclerViewWidth / span;

                    int difference = Math.abs(columnWidth - nominalColumnWidth);

                    if (difference < leastDifference) {
                        leastDifference = difference;
                        leastDifferenceSpanCount = span;
                    } else if (difference > oldDifference) {
                        return leastDifferenceSpanCount;
                    }

                    ++span;
                    oldDifference = difference;
                }

                return leastDifferenceSpanCount;
            }

            return fallbackSpanCount;
        }
    }
}
