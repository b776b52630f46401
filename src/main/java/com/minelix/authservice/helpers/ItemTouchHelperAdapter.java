/*
 * Callback contract that lets a list adapter react when a row is dragged to a new position or
 * swiped away.
 */
package com.minelix.authservice.helpers;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemSwipe(int position);
}
