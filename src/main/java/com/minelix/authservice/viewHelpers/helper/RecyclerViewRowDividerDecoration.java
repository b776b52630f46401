/*
 * Draws a divider below every visible row of a RecyclerView, spanning the parent's width between
 * its left and right padding. Because it draws in onDrawOver, the dividers paint on top of the
 * child content.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewRowDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable rowDividerDrawable;

    public RecyclerViewRowDividerDecoration(Drawable rowDividerDrawable)
    {
        this.rowDividerDrawable = rowDividerDrawable;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        int left;
        int top;
        int right;
        int bottom;

        // Calculate left and right for divider (justified to parent padding)
        left = parent.getPaddingLeft();
        right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Calculate top and bottom for divider
            top = child.getBottom() + params.bottomMargin;
            // For example, a child with bottom 200 and bottomMargin 8, and a divider 2 px tall,
            // gives top 208 and bottom 210.
            bottom = top + rowDividerDrawable.getIntrinsicHeight();

            // draw divider
            rowDividerDrawable.setBounds(left, top, right, bottom);
            rowDividerDrawable.draw(canvas);
        }
    }
}
