/*
 * Carries the call validation result in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.CallValidation;

public class CallValidationResponse extends BaseResponse {

    private CallValidation data;

    public CallValidation getData() {
        return data;
    }
}
