/*
 * Carries the credit history as a plain list in data; BalanceFragment lists it and shows a null
 * list as empty.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.CreditHistoryItem;

import java.util.List;

/** The credit added to the balance, newest first. */
public class CreditHistoryResponse extends BaseResponse {

    private List<CreditHistoryItem> data;

    public List<CreditHistoryItem> getData() {
        return data;
    }
}
