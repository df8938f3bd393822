/*
 * Sets each cell's horizontal insets from its column so the gaps between and beside columns match
 * spacing, with verticalSpacing under each row.
 */
package kitu.king.picture.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps in a grid: the horizontal spacing between and around columns, the vertical spacing
 * below each row.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final int verticalSpacing;

    public GridSpacingItemDecoration(int spanCount, int spacing, int verticalSpacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int column = parent.getChildAdapterPosition(view) % spanCount;
        // With spanCount 3 and spacing 30, columns 0, 1, 2 get left 30, 20, 10 and right 10, 20,
        // 30, so each inner gap sums to 30; integer division rounds down.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.bottom = verticalSpacing;
    }
}
