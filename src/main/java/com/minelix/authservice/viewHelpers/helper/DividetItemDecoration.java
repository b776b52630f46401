package com.minelix.authservice.viewHelpers.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <p>A {@link RecyclerView.ItemDecoration} that can draw ad-hoc layouts in RecyclerViews.<p/>
 */
public class DividetItemDecoration extends RecyclerView.ItemDecoration {

    private View mLayout;

    /**
     * <p>Creates a new {@link RecyclerView.ItemDecoration} that will draw the layout with id {@code resId}
     * above the first child of the specified RecyclerView.</p>
     *
     * @param context The Context used to inflate the layout.
     * @param parent The RecyclerView the decoration will be measured and drawn on top of.
     * @param resId A layout resource id.
     */
    public DividetItemDecoration(Context context, RecyclerView parent, int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mLayout = inflater.inflate(resId, parent, false);
        // Measured once with unspecified specs so its natural height is known before any offset or
        // draw pass.
        mLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        // Laid out again on every draw so it matches the parent's current width. Its height stays
        // the measured one.
        mLayout.layout(parent.getLeft(), 0, parent.getRight(), mLayout.getMeasuredHeight());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            // Drawn only while adapter position 0 is attached. Once that item scrolls away,
            // nothing is drawn.
            if (position == 0) {
                canvas.save();
                final int height = mLayout.getMeasuredHeight();
                // Places the header in the gap above the first item. For example, an item top of
                // 120 and a height of 48 draw it from y=72.
                canvas.translate(0, view.getTop() - height);
                mLayout.draw(canvas);
                canvas.restore();
                break;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            // Only the first item gets top space, equal to the header height.
            outRect.set(0, mLayout.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }
}
