/*
 * Carries the messages left in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.MessagesLeft;

public class MessagesLeftResponse extends BaseResponse {

    private MessagesLeft data;

    public MessagesLeft getData() {
        return data;
    }
}
