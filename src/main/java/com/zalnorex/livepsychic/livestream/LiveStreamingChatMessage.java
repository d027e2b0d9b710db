/*
 * Parses one chat message JSON object into the name, writer type and text that the chat list
 * shows.
 */
package com.zalnorex.livepsychic.livestream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a live stream's public chat, as the signaling server sends it:
 * {"id", "userId", "name", "userType" ("user" or "operator"), "message", "createdAt"}.
 */
public class LiveStreamingChatMessage {

    private final String name;
    private final String userType;
    private final String message;

    public LiveStreamingChatMessage(JSONObject json) throws JSONException {
        // A missing name or userType becomes "", which makes isOperator false; a missing "message"
        // throws JSONException, so no object is created.
        name = json.optString("name");
        userType = json.optString("userType");
        message = json.getString("message");
    }

    public String getName() {
        return name;
    }

    /** Whether the advisor of the stream wrote it. */
    public boolean isOperator() {
        return "operator".equals(userType);
    }

    public String getMessage() {
        return message;
    }
}
