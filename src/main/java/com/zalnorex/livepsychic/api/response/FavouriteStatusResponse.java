/*
 * Carries a favourite status in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.FavouriteStatus;

public class FavouriteStatusResponse extends BaseResponse {

    private FavouriteStatus data;

    public FavouriteStatus getData() {
        return data;
    }
}
