/*
 * Carries the credit packs for sale as a list in data beside the inherited success flag.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.CreditPack;

import java.util.List;

public class CreditPackResponse extends BaseResponse {

    private List<CreditPack> data;

    public List<CreditPack> getData() {
        return data;
    }
}
