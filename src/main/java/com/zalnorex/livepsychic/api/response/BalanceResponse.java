/*
 * Carries the balance in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Balance;

public class BalanceResponse extends BaseResponse {

    private Balance data;

    public Balance getData() {
        return data;
    }
}
