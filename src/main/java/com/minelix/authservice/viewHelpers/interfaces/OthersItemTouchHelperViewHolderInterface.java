/*
 * Callbacks for a view holder, one on selection and one on clearing.
 */
package com.minelix.authservice.viewHelpers.interfaces;

public interface OthersItemTouchHelperViewHolderInterface {

    void onOthersItemSelected();

    void onOthersItemClear();

}
