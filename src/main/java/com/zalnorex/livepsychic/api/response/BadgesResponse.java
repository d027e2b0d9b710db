/*
 * Carries the badges in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Badges;

public class BadgesResponse extends BaseResponse {

    private Badges data;

    public Badges getData() {
        return data;
    }
}
