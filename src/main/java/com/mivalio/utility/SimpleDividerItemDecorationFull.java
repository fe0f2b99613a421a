/*
 * Paints dividers over a RecyclerView after its children draw. Each child gets a horizontal line
 * under it, running across the list's inner padding. A child also gets a short vertical line on
 * its right when the next child ends at the same bottom, as side-by-side grid cells do. One
 * line_divider Drawable is reused, and its bounds are reset before each draw.
 */
package com.mivalio.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.R;

public class SimpleDividerItemDecorationFull extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public SimpleDividerItemDecorationFull(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The horizontal line starts below the child's bottom margin and is as thick as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            if (i < childCount - 1) {
                if (parent.getChildAt(i).getBottom() == parent.getChildAt(i + 1).getBottom()) {
                    // The vertical line is as wide as the drawable's intrinsic height and is inset
                    // 20 px at top and bottom; a child from 100 to 300 gets a line from 120 to
                    // 280.
                    mDivider.setBounds(parent.getChildAt(i).getRight(), parent.getChildAt(i).getTop() + 20, parent.getChildAt(i).getRight() + mDivider.getIntrinsicHeight(), parent.getChildAt(i).getBottom() - 20);
                    mDivider.draw(c);
                }
            }

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
