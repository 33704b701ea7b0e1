package com.evvelia.diamond.yope;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that sets its span count based on the ideal span count for the user's screen
 * size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager doesn't keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count the manager was made with; each calculation starts from it.
     */
    private final int initialSpanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView rv) {
            super();
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first callback, so it runs once per registration.
            // Each call to calculateSpanCount with a zero width registers a new listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager clm = (GridLayoutManager) recyclerView.getLayoutManager();
            clm.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }

    /**
     * Calculates the span count for this grid layout. If the GridLayoutManager isn't bound to a recyclerView,
     * then it just returns the initial span count. If the recyclerView has no width yet, the span count is
     * recalculated after the next layout pass. If the screen isn't wide enough, then the span count is returned
     * unchanged. Otherwise, it tries to fill the window using the span count that will give the best fill results.
     * @param initialSpanCount  The initial span count.
     * @return                  The new span count
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        int newSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            newSpanCount = initialSpanCount;
        } else if (rv.getWidth() == 0) {
            // A zero width means the view hasn't been laid out yet; the count is recalculated
            // after layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            newSpanCount = initialSpanCount;
        } else {
            Context context = rv.getContext();
            if (ThemeUtils.isWideScreen(context)) {
                int recyclerWidth = rv.getWidth();
                // initialSpanCount must be positive; 0 throws ArithmeticException here.
                int tolerance = (ThemeUtils.getScreenWidth(context) / initialSpanCount);
                int delta = Integer.MAX_VALUE;
                int bestDelta = Integer.MAX_VALUE;
                int bestSpanCount = initialSpanCount;
                // Tries up to 9 counts, from initialSpanCount to initialSpanCount + 8. For
                // example, with a 1200 px screen, 3 spans and a 1600 px view, the target is 400. A
                // count of 3 gives 533 (off by 133), 4 gives 400 (off by 0) and 5 gives 320
                // (worse), so the result is 4. On a tie the smaller count is kept.
                for (int i = 0; i < 9; ++i) {
                    int candidateSpanCount = initialSpanCount + i;
                    delta = Math.abs((recyclerWidth / candidateSpanCount) - tolerance);
                    if (delta < bestDelta) {
                        bestDelta = delta;
                        bestSpanCount = candidateSpanCount;
                    } else if (delta > bestDelta) {
                        // Once the tolerance gets worse, it isn't going to get better, so we can quit
                        break;
                    }
                }

                newSpanCount = bestSpanCount;
            } else {
                newSpanCount = initialSpanCount;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Also runs from the GridLayoutManager constructor. spanCount has no initializer, because
        // one would overwrite that value afterwards.
        this.spanCount = spanCount;
    }

    /**
     * Constructor. See {@link GridLayoutManager#GridLayoutManager(Context, int)} for the parameters.
      */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }
}
