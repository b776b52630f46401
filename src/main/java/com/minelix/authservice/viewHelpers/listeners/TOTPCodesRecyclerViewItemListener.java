/*
 * Turns raw touches on a RecyclerView into item-level single-tap and long-press callbacks. The
 * constructor wraps a GestureDetector whose handlers find the child under the touch point and pass
 * it, with its adapter position, to the supplied RecyclerTouchListener. onInterceptTouchEvent
 * feeds an event to the detector only when a child lies under the finger.
 */
package com.minelix.authservice.viewHelpers.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TOTPCodesRecyclerViewItemListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private TOTPCodesRecyclerViewItemListener.RecyclerTouchListener clickListener;

    public TOTPCodesRecyclerViewItemListener(Context context, final RecyclerView recyclerView, final TOTPCodesRecyclerViewItemListener.RecyclerTouchListener listener){
        clickListener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(),e.getY());
                listener.onClickItem(child,recyclerView.getChildAdapterPosition(child));
                // A true result comes back through gestureDetector.onTouchEvent into
                // onInterceptTouchEvent, which then claims the gesture.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(),e.getY());
                listener.onLongClickItem(child,recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The && short-circuits, so when no child is under the touch the detector never sees the
        // event. The false result then lets the RecyclerView handle that touch normally.
        return child != null && gestureDetector.onTouchEvent(e);
    }

    /**
     * Left empty on purpose: all gesture handling happens in the detector, which is fed from
     * onInterceptTouchEvent.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface RecyclerTouchListener {
        public void onClickItem(View v, int position);

        public void onLongClickItem(View v, int position);
    }
}
