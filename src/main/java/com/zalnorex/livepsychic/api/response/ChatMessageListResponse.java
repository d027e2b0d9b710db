/*
 * Carries a chat message list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ChatMessageList;

public class ChatMessageListResponse extends BaseResponse {

    private ChatMessageList data;

    public ChatMessageList getData() {
        return data;
    }
}
