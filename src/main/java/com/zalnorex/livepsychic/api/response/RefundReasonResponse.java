/*
 * Carries the refund reasons as a list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.RefundReason;

import java.util.List;

public class RefundReasonResponse extends BaseResponse {

    private List<RefundReason> data;

    public List<RefundReason> getData() {
        return data;
    }
}
