package com.ixlevia.photostudio.visual.adapters.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gaps in a row: space between items, and edgeSpace before the first and after the last.
 */
public class HorizontalSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int edgeSpace;

    public HorizontalSpaceDecoration(int space, int edgeSpace) {
        this.space = space;
        this.edgeSpace = edgeSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? edgeSpace : 0;
        outRect.right = position == state.getItemCount() - 1 ? edgeSpace : space;
    }
}
