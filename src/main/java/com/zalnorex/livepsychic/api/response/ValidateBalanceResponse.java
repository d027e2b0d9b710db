/*
 * Carries the messaging balance check in data; the envelope's success flag is separate from the
 * verdict in data.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.livechat.ValidateBalanceResult;

public class ValidateBalanceResponse extends BaseResponse {

    private ValidateBalanceResult data;

    public ValidateBalanceResult getData() {
        return data;
    }
}
