/*
 * Raises a grid's requested span count so that columns in the RecyclerView's actual width come
 * close to the screen width divided by that count. setSpanCount stores the requested count. On
 * attach, calculateSpanCount derives an adjusted count and hands it to super without storing it.
 * If the view has no width yet, a one-shot global layout listener reruns the calculation once
 * layout is done.
 */
package com.velvino.lguandrarsptioffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a view alive. It is set on attach and cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once. The version check is needed
            // because removeOnGlobalLayoutListener exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        // With no view attached, the requested count is returned unchanged.
        if (recyclerView == null) return spanCount;

        // If recyclerView has no width yet, we add a listener instead
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        final int adjustedSpanCount;
        // With a screen 1080 wide and a requested count of 3, the target is 360. In a view 1440
        // wide, 3 columns give a difference of 120 and 4 columns give 0. At 5 columns the
        // difference rises to 72 and the loop stops, giving 4.
        if (ScreenUtils.isColumnAdjustEnabled(context)) {
            // Try the next nine span counts, to find the one with best match
            int closestDiff = Integer.MAX_VALUE;
            int recyclerViewWidth = recyclerView.getWidth();
            int optimalColumnWidth = ScreenUtils.getScreenWidth(context);
            optimalColumnWidth /= spanCount;
            int diff = Integer.MAX_VALUE;
            int newSpanCount = spanCount;

            // It tries at most nine counts, from the requested count up to eight more, so the
            // count only ever grows.
            for (int range = 0; range < 9; ++range) {
                int possibleSpanCount = spanCount + range;
                int possibleColumnWidth = recyclerViewWidth / possibleSpanCount;
                int newDiff = Math.abs(possibleColumnWidth - optimalColumnWidth);
                if (newDiff < closestDiff) {
                    closestDiff = newDiff;
                    newSpanCount = possibleSpanCount;
                } else if (newDiff > diff) {
                    break; // It's just going to get worse
                }
                diff = newDiff;
            }
            adjustedSpanCount = newSpanCount;
        } else {
            adjustedSpanCount = spanCount;
        }
        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // It starts from the stored requested count, not from the count set last.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Later calculations start from this stored value, the count asked for; adjusted counts
        // are set through super and not stored.
        this.spanCount = spanCount;
    }
}
