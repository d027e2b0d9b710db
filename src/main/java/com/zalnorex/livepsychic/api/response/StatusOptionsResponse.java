/*
 * Carries the status schedule options in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.schedules.StatusOptions;

public class StatusOptionsResponse extends BaseResponse {

    private StatusOptions data;

    public StatusOptions getData() {
        return data;
    }
}
