/*
 * items holds the loaded messages and totalCount the size of the whole conversation, so more
 * remain while items.size() is below totalCount. For example, 20 loaded of 45 leaves 25 older
 * messages.
 */
package com.zalnorex.livepsychic.api.model;

import java.util.List;

/** A window of a conversation, newest message first, with the conversation's size. */
public class ChatMessageList {

    private int totalCount;
    private List<ChatMessage> items;
    /** The longest voice message the advisor of this conversation accepts, in seconds. */
    private int maximumRecordingDuration;

    public int getTotalCount() {
        return totalCount;
    }

    public List<ChatMessage> getItems() {
        return items;
    }

    public int getMaximumRecordingDuration() {
        return maximumRecordingDuration;
    }
}
