/*
 * A callback asked to move an item between two positions, returning a boolean.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface OthersItemTouchHelperInterface {
    boolean onOthersItemMove(final int fromPosition, final int toPosition);
}
