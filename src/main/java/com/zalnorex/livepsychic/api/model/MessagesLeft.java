/*
 * Read-only counters: the number of answers still owed, and the shortest reply length in
 * characters that applies to them.
 */
package com.zalnorex.livepsychic.api.model;

/** For an advisor: how many paid answers a client's questions still wait for. */
public class MessagesLeft {

    private int messageLeft;
    private int minCharactersInReply;

    public int getMessageLeft() {
        return messageLeft;
    }

    public int getMinCharactersInReply() {
        return minCharactersInReply;
    }
}
