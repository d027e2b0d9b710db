/*
 * A single read-only flag. An unset value reads false, meaning not a favourite.
 */
package com.zalnorex.livepsychic.api.model;

/** Whether an advisor is among the signed-in client's favourites. */
public class FavouriteStatus {

    private boolean favourite;

    public boolean isFavourite() {
        return favourite;
    }
}
