/*
 * Carries saved payment details in data, so callers must check data for null before using it.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PaymentDetails;

/** data is null while the client has saved no payment details. */
public class PaymentDetailsResponse extends BaseResponse {

    private PaymentDetails data;

    public PaymentDetails getData() {
        return data;
    }
}
