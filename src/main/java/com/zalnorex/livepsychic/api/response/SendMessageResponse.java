/*
 * Carries a chat message in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ChatMessage;

public class SendMessageResponse extends BaseResponse {

    private ChatMessage data;

    public ChatMessage getData() {
        return data;
    }
}
