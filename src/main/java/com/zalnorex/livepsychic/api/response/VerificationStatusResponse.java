/*
 * Carries the four verification step flags in data; AccountVerificationFragment reads it on each
 * resume.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.VerificationStatus;

public class VerificationStatusResponse extends BaseResponse {

    private VerificationStatus data;

    public VerificationStatus getData() {
        return data;
    }
}
