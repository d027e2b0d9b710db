/*
 * Read-only snapshot of one session: whether it is still active and, if not, its endReason; the
 * elapsed time, billed minutes and cost; and the balance left.
 */
package com.zalnorex.livepsychic.api.model.livechat;

import java.util.List;

/**
 * A client's paid live chat with an advisor, billed per begun minute at the advisor's live chat
 * cost: its state, what it has cost so far, and the messages after the last one the app has.
 */
public class LiveChatSession {

    private int id;
    private String psychicName;
    private double costPerMinute;
    private boolean active;
    private String endReason;
    /**
     * Under per-begun-minute billing, 61 elapsed seconds count as 2 minutes, so at a costPerMinute
     * of 1.5 the cost is 3.0.
     */
    private int elapsedSeconds;
    private int minutes;
    private double cost;
    private double balance;
    /**
     * Holds only messages newer than the ones the app already has, so append them rather than
     * replace the list. It can be empty, or null if unset, when nothing is new.
     */
    private List<LiveChatMessage> messages;

    public int getId() {
        return id;
    }

    public String getPsychicName() {
        return psychicName;
    }

    public double getCostPerMinute() {
        return costPerMinute;
    }

    public boolean isActive() {
        return active;
    }

    public String getEndReason() {
        return endReason;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public int getMinutes() {
        return minutes;
    }

    public double getCost() {
        return cost;
    }

    public double getBalance() {
        return balance;
    }

    public List<LiveChatMessage> getMessages() {
        return messages;
    }
}
