/*
 * Carries a live chat session in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.livechat.LiveChatSession;

public class LiveChatSessionResponse extends BaseResponse {

    private LiveChatSession data;

    public LiveChatSession getData() {
        return data;
    }
}
