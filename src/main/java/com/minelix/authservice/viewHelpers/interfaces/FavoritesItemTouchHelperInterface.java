/*
 * A callback asked to move a favorites item between two positions, returning a boolean.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface FavoritesItemTouchHelperInterface {
    boolean onFavoritesItemMove(final int fromPosition, final int toPosition);
}
