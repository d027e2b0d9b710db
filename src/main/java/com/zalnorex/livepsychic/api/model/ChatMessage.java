/*
 * Read-only message record. type tells which side sent it and messageType what it holds, so text
 * content comes from messageText and the other kinds from mediaUrl. Cost and earnings are
 * preformatted strings, not numbers.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * One message of a conversation between a client and an advisor: a client's question or an
 * advisor's answer, as text, one animated emoji, a photo or a voice message.
 */
public class ChatMessage {

    /**
     * Compare type against these with equals, not ==, since it is a String.
     */
    public static final String TYPE_QUESTION = "question";
    public static final String TYPE_ANSWER = "answer";

    /**
     * A boxed Integer, so unlike the int ids elsewhere in this package it can be null, and
     * auto-unboxing a null id throws NullPointerException.
     */
    private Integer id;
    /** TYPE_QUESTION or TYPE_ANSWER. */
    private String type;
    /** Whether the receiver has read it. */
    private boolean read;
    /**
     * Kept as text in whatever form it was set; no parsing happens here.
     */
    private String sentTime;
    /** What the client paid for a question, formatted; null otherwise. */
    private String messageCost;
    /** The advisor's share of messageCost, formatted; null otherwise. */
    private String advisorEarnings;
    private String messageText;
    /** The photo, voice message or animated emoji. */
    private String mediaUrl;
    /** "text", "emoji", "image" or "audio". */
    private String messageType;
    /** "unanswered" for a question that still waits for its answer. */
    private String status;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    public String getSentTime() {
        return sentTime;
    }

    public String getMessageCost() {
        return messageCost;
    }

    public String getAdvisorEarnings() {
        return advisorEarnings;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * No other status value is named in this class, so treat anything but "unanswered" as not
     * waiting.
     */
    public String getStatus() {
        return status;
    }
}
