/*
 * Grid layout manager that adapts its span count to the width of the RecyclerView it is attached
 * to. On attach it keeps a weak reference to the view and recomputes the count from the base value
 * in columns. On detach it clears that reference. If the view has no width yet, a one-shot global
 * layout listener repeats the computation after layout.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; an empty reference makes
     * computeSpanCount return the base count unchanged.
     */
    protected java.lang.ref.WeakReference<RecyclerView> recyclerViewRef = new java.lang.ref.WeakReference<>(null);
    protected int columns;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new java.lang.ref.WeakReference<>(recyclerView);
        // Recomputes from the stored base count, so repeated attaches start from the same value.
        super.setSpanCount(computeSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new java.lang.ref.WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside is the base that each recomputation starts from. The adapted
        // counts are applied through super and not recorded, so they do not grow on each attach.
        this.columns = spanCount;
    }

    /**
     * Returns the base count, or the count whose column width is closest to the screen width
     * divided by the base count; the base count must be nonzero, since it is a divisor.
     */
    protected final int computeSpanCount(int columns) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return columns;
        }
        // A zero width means the view is not laid out yet, so the base count is used for now and
        // the listener recomputes later.
        if (recyclerView.getWidth() == 0) {
            android.view.ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columns;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {

            int bestColumns;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            final int screenWidth = DisplayUtils.getScreenWidth(context);

            final int blockWidth = screenWidth / columns;

            bestColumns = columns;
            // Try up to nine extra columns and keep the count whose column width is closest to the block width
            for (int i = 0; i < 9; i++) {
                int upColumns = columns + i;
                int columnWidth = recyclerView.getWidth() / upColumns;
                int diff = Math.abs(columnWidth - blockWidth);
                // Example: screen 1080, base 3, block 360, view width 1600: 3 gives 173, 4 gives
                // 40, 5 ties at 40 and is not taken, 6 gives 94 and stops the loop, so 4 wins.
                if (diff < bestDiff) {
                    bestColumns = upColumns;
                    bestDiff = diff;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }

            return bestColumns;
        } else {
            return columns;
        }
    }

    protected final class ColumnLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs once per registration; below Jelly Bean only the older
         * method name exists.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
