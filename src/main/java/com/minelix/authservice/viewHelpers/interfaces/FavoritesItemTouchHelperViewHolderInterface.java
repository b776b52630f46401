/*
 * Callbacks for a favorites view holder, one on selection and one on clearing.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface FavoritesItemTouchHelperViewHolderInterface {

    void onFavoritesItemSelected();

    void onFavoritesItemClear();

}
