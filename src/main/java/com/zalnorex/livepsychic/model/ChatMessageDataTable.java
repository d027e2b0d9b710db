/*
 * Sugar ORM record holding one draft message for a sender and receiver pair; Sugar ORM creates
 * rows through the empty constructor.
 */
package com.zalnorex.livepsychic.model;

import com.orm.SugarRecord;

/** The unsent draft of a conversation, one row per sender and receiver (columns sender_id, receiver_id). */
public class ChatMessageDataTable extends SugarRecord {

    private String message;
    private int senderId;
    private int receiverId;

    public ChatMessageDataTable() {
    }

    /**
     * The sender and receiver ids are set only here; afterwards, only the text can change, through
     * setMessage.
     */
    public ChatMessageDataTable(String message, int senderId, int receiverId) {
        this.message = message;
        this.senderId = senderId;
        this.receiverId = receiverId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
