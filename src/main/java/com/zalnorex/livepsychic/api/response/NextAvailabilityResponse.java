/*
 * Carries the next availability in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.NextAvailability;

public class NextAvailabilityResponse extends BaseResponse {

    private NextAvailability data;

    public NextAvailability getData() {
        return data;
    }
}
