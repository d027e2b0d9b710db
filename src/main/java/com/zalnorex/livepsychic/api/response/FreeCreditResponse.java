/*
 * Carries the free credit offered to new customers in data beside the inherited envelope fields.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.FreeCreditForNewCustomer;

public class FreeCreditResponse extends BaseResponse {

    private FreeCreditForNewCustomer data;

    public FreeCreditForNewCustomer getData() {
        return data;
    }
}
