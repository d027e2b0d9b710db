/*
 * Read-only availability of the advisor. The four channel values are strings, while away is a
 * separate boolean that can be set independently of them.
 */
package com.zalnorex.livepsychic.api.model;

/** An advisor's own availability per channel. */
public class PsychicStatus {

    private int id;
    /** "online" or "offline". */
    private String chatStatus;
    private String phoneStatus;
    private String videoStatus;
    private String liveChatStatus;
    /**
     * Read this together with the channel strings, because it does not change them.
     */
    private boolean awayStatus;

    public int getId() {
        return id;
    }

    public String getChatStatus() {
        return chatStatus;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public String getVideoStatus() {
        return videoStatus;
    }

    public String getLiveChatStatus() {
        return liveChatStatus;
    }

    public boolean isAwayStatus() {
        return awayStatus;
    }
}
