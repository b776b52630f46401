/*
 * Declares an empty public class with no fields or methods.
 */
package com.minelix.authservice.viewHelpers.adapters;

public class FavoritesRecyclerViewAdapter {
}
