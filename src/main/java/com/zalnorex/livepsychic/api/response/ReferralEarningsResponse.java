/*
 * Carries the referral earnings in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ReferralEarnings;

public class ReferralEarningsResponse extends BaseResponse {

    private ReferralEarnings data;

    public ReferralEarnings getData() {
        return data;
    }
}
