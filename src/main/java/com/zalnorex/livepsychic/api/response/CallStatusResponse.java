/*
 * Carries a call status in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.CallStatus;

public class CallStatusResponse extends BaseResponse {

    private CallStatus data;

    public CallStatus getData() {
        return data;
    }
}
