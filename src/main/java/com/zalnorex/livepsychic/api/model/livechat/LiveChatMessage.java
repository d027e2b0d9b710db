/*
 * fromPsychic marks lines the advisor sent, with false meaning the client sent it. senderName
 * holds the sender's name and message the text.
 */
package com.zalnorex.livepsychic.api.model.livechat;

/** One message of a live chat session. */
public class LiveChatMessage {

    private int id;
    private String senderName;
    private boolean fromPsychic;
    private String message;

    public int getId() {
        return id;
    }

    public String getSenderName() {
        return senderName;
    }

    public boolean isFromPsychic() {
        return fromPsychic;
    }

    public String getMessage() {
        return message;
    }
}
