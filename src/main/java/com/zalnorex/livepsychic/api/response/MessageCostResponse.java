/*
 * Carries the message costs as a list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.MessageCost;

import java.util.List;

public class MessageCostResponse extends BaseResponse {

    private List<MessageCost> data;

    public List<MessageCost> getData() {
        return data;
    }
}
