/*
 * Computes per-item spacing for a RecyclerView from the layout manager's spans, so a grid can have
 * one gap between items and a different margin around its outside. getItemOffsets finds the item's
 * span position and its row or column, then maps them onto sides according to the orientation.
 */
package com.garnelio.colorin;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item left, top, right and bottom spacing; a side that faces the outer edge of the
 * list (first or last column, first or last row) gets the edge value on top of it.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int edgeLeft;
    private final int edgeTop;
    private final int edgeRight;
    private final int edgeBottom;

    public SpacingItemDecoration(int left, int top, int right, int bottom) {
        this(left, top, right, bottom, 0, 0, 0, 0);
    }

    public SpacingItemDecoration(int left, int top, int right, int bottom,
                                 int edgeLeft, int edgeTop, int edgeRight, int edgeBottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.edgeLeft = edgeLeft;
        this.edgeTop = edgeTop;
        this.edgeRight = edgeRight;
        this.edgeBottom = edgeBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Items being removed have no adapter position; returning early leaves outRect as it was
        // passed in.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Across the scroll direction: span index and size; along it: the row (span group).
        int spanCount = 1;
        int spanIndex = 0;
        int spanSize = 1;
        // These defaults describe a one-span list, or any layout manager other than the two
        // checked. Each item is its own line, so only position 0 is first and only the adapter's
        // last item is last.
        int line = position;
        int lastLine = state.getItemCount() - 1;
        boolean vertical = true;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            spanCount = grid.getSpanCount();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            spanSize = lookup.getSpanSize(position);
            line = lookup.getSpanGroupIndex(position, spanCount);
            // Example with 3 spans and 7 items of size 1: position 6 has span index 0 and group 2,
            // the last group, so it gets edgeLeft and edgeBottom. Position 4 (index 1, group 1)
            // gets neither.
            lastLine = lookup.getSpanGroupIndex(state.getItemCount() - 1, spanCount);
        }
        // GridLayoutManager extends LinearLayoutManager, so this check also reads a grid's
        // orientation.
        if (layoutManager instanceof LinearLayoutManager) {
            vertical = ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL;
        }
        boolean firstSpan = spanIndex == 0;
        boolean lastSpan = spanIndex + spanSize >= spanCount;
        boolean firstLine = line == 0;
        boolean isLastLine = line == lastLine;
        if (vertical) {
            outRect.set(left + (firstSpan ? edgeLeft : 0), top + (firstLine ? edgeTop : 0),
                    right + (lastSpan ? edgeRight : 0), bottom + (isLastLine ? edgeBottom : 0));
        } else {
            // In a horizontal layout, spans run down the screen and lines run across it. Line
            // edges therefore move to left and right, and span edges to top and bottom.
            outRect.set(left + (firstLine ? edgeLeft : 0), top + (firstSpan ? edgeTop : 0),
                    right + (isLastLine ? edgeRight : 0), bottom + (lastSpan ? edgeBottom : 0));
        }
    }
}
