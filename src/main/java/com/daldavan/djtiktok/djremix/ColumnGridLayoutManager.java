package com.daldavan.djtiktok.djremix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the RecyclerView on large
 * screens.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Span count typical value, to be used as default value when there is no information to
     * compute a better value, that is, before the RecyclerView is attached to the window and when
     * the size of the RecyclerView is not available.
     */
    protected int spanCount;

    /**
     * Weak reference to the containing {@link android.support.v7.widget.RecyclerView}.
     *
     * Must be kept in order to have access to the context to decide the best span count for each
     * device at any time, depending on its screen width.
     *
     * Weak reference to avoid memory leaks when a RecyclerView is detached from window.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Constructor
     *
     * Just calls super.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes an optimal span count based on the width of the RecyclerView and a target column
     * width, trying to keep actual span around the desired value.
     *
     * @param desiredSpanCount      Desired span count.
     * @return                      Span computed, expected to be similar to desired span but such
     *                              that rows become completely filled of columns.
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        int count, result = desiredSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            // no RecyclerView attached
            return result;
        }

        // With no width yet, the desired count is returned unchanged. The span is recomputed once
        // from the first global layout. Every call made while the width is 0 registers a further
        // listener.
        if (recyclerView.getWidth() == 0) {  // width not initialized yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView)
            );

        } else {
            Context context = recyclerView.getContext();
            int recyclerViewWidth, bestSpanCount = desiredSpanCount, minDifference = Integer.MAX_VALUE;
            int diffThis, lastDifference = Integer.MAX_VALUE;
            int desiredSpanWidth;

            if (ScreenUtils.isTablet(context)) {
                // Integer division is used throughout, and desiredSpanCount must be positive. For
                // example, on a 1200 px screen a desired count of 3 gives a target width of 400.
                // In a 1600 px view, 3 columns give a difference of 133 and 4 give 0. Then 5 gives
                // 80, which rises, so 4 is chosen. Counts below the desired one are never tried.
                desiredSpanWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
                recyclerViewWidth = recyclerView.getWidth();
                count = desiredSpanCount;
                while (count < desiredSpanCount + 9) {  // try 9 span counts from the desired one
                    diffThis = Math.abs(recyclerViewWidth / count - desiredSpanWidth);
                    if (diffThis < minDifference) {
                        minDifference = diffThis;
                        bestSpanCount = count;
                    } else if (diffThis > lastDifference) {
                        // diffThis is increasing --> stop iterating (assuming the 1st
                        // minimum found is the global minimum, of course)
                        break;
                    }
                    lastDifference = diffThis;
                    count++;
                }
                result = bestSpanCount;
            }
        }

        return result;
    }

    /**
     * Listener to change the span count of the GridLayoutManager after the first onGlobalLayout
     * event is received from the RecyclerView.
     */
    protected final class GlobalLayoutSpanUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // stop listening; the method was renamed in API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The computed count bypasses setSpanCount() here, so the field keeps the desired one.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }

    /**
     * Called after the RecyclerView is attached to the window.
     * Do not call this method directly.
     * @param view          Assigned RecyclerView.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // keep a weak reference to the attached RecyclerView
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The computed count bypasses setSpanCount(), so the field keeps the desired count and each
        // recompute starts from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called after the RecyclerView is detached from the window.
     * Do not call this method directly.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // discard the weak reference to the RecyclerView
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Overrides base method to keep a copy of the desired span, to be manually changed when the
     * width of the RecyclerView changes.
     *
     * @param spanCount     New span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
