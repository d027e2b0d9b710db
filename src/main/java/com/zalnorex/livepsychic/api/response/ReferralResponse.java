/*
 * Carries the referral details in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Referral;

public class ReferralResponse extends BaseResponse {

    private Referral data;

    public Referral getData() {
        return data;
    }
}
