/*
 * Configures ItemTouchHelper to reorder list rows by long-press drag, with swiping turned off. The
 * allowed directions depend on the layout manager. Each accepted move is reported to the interface
 * given in the constructor as a pair of adapter positions. View holders that implement the
 * view-holder interface are told when a drag starts and when it ends.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.viewHelpers.interfaces.OthersItemTouchHelperInterface;
import com.minelix.authservice.viewHelpers.interfaces.OthersItemTouchHelperViewHolderInterface;

public class OthersItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;
    private final OthersItemTouchHelperInterface othersItemTouchHelperInterface;


    public OthersItemTouchHelperCallback(OthersItemTouchHelperInterface othersItemTouchHelperInterface) {
        super();
        this.othersItemTouchHelperInterface = othersItemTouchHelperInterface;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        // A drag starts on a long press anywhere on the row, with no separate handle.
        return true;
    }


    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Grids can move items in all four directions, and any other layout manager only up and
        // down. The second argument of 0 allows no swipe directions.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(ItemTouchHelper.UP |
                    ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT |
                    ItemTouchHelper.RIGHT, 0);
        } else {
            return makeMovementFlags(ItemTouchHelper.UP |
                    ItemTouchHelper.DOWN, 0);
        }
    }


    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Returning false for rows of different view types keeps an item from being dropped among
        // rows of another kind, and ItemTouchHelper does not count it as a move.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Only the interface acts on the move; this class changes no data itself.
        othersItemTouchHelperInterface.onOthersItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }


    @Override
    public void onChildDraw(Canvas c,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The alpha fades with swipe distance: a 400 px wide row with dX = -100 gets 1 -
            // 100/400 = 0.75.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, such as the start of a drag, notifies the selected holder. Idle
        // changes pass straight to super.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof OthersItemTouchHelperViewHolderInterface) {
                OthersItemTouchHelperViewHolderInterface othersItemTouchHelperViewHolderInterface =
                        (OthersItemTouchHelperViewHolderInterface) viewHolder;
                othersItemTouchHelperViewHolderInterface.onOthersItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores full opacity in case swipe drawing lowered it, then tells the holder the
        // interaction has ended.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof OthersItemTouchHelperViewHolderInterface) {
            OthersItemTouchHelperViewHolderInterface othersItemTouchHelperViewHolderInterface =
                    (OthersItemTouchHelperViewHolderInterface) viewHolder;
            othersItemTouchHelperViewHolderInterface.onOthersItemClear();
        }
    }
}
