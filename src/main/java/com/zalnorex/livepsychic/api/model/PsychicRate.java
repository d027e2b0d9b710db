/*
 * Read-only rate sheet for the signed-in advisor, laid out as four parallel rows, one per channel
 * (message, call, video, live chat). Each row has a formatted client price, a formatted earnings
 * figure, an int percentage share, a disable flag and a change permission.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * An advisor's own rates: the cost per channel as the client pays it, the advisor's earnings from
 * it, the advisor's percentage share per channel, and which channels are disabled or may be changed.
 */
public class PsychicRate {

    /**
     * Prices and earnings are preformatted Strings, while the shares below are ints. This class
     * never computes one from another, so treat them as independent values.
     */
    private String ratePerMessage;
    private String ratePerMinute;
    private String videoRatePerMinute;
    private String liveChatRatePerMinute;
    /**
     * Each earnings field pairs with the rate field of the same channel: earningsPerMessage with
     * ratePerMessage, earningsPerMinute with ratePerMinute for calls, and so on by prefix.
     */
    private String earningsPerMessage;
    private String earningsPerMinute;
    private String videoEarningsPerMinute;
    private String liveChatEarningsPerMinute;
    /**
     * Whole-number percentages in the same channel order as the strings: chatRate goes with the
     * message row and callRate with the phone row.
     */
    private int chatRate;
    private int callRate;
    private int videoRate;
    private int liveChatRate;
    /**
     * Disable flags per channel; each reads false when unset.
     */
    private boolean chatDisabled;
    private boolean phoneDisabled;
    private boolean videoDisabled;
    private boolean liveChatDisabled;
    /**
     * The message channel's permission is named allowChangeCost instead of following the
     * allowXRateChange pattern, so look for both names when adding or renaming a channel.
     */
    private boolean allowChangeCost;
    private boolean allowPhoneRateChange;
    private boolean allowVideoRateChange;
    private boolean allowLiveChatRateChange;

    public String getRatePerMessage() {
        return ratePerMessage;
    }

    public String getRatePerMinute() {
        return ratePerMinute;
    }

    public String getVideoRatePerMinute() {
        return videoRatePerMinute;
    }

    public String getLiveChatRatePerMinute() {
        return liveChatRatePerMinute;
    }

    public String getEarningsPerMessage() {
        return earningsPerMessage;
    }

    public String getEarningsPerMinute() {
        return earningsPerMinute;
    }

    public String getVideoEarningsPerMinute() {
        return videoEarningsPerMinute;
    }

    public String getLiveChatEarningsPerMinute() {
        return liveChatEarningsPerMinute;
    }

    public int getChatRate() {
        return chatRate;
    }

    public int getCallRate() {
        return callRate;
    }

    public int getVideoRate() {
        return videoRate;
    }

    public int getLiveChatRate() {
        return liveChatRate;
    }

    public boolean isChatDisabled() {
        return chatDisabled;
    }

    public boolean isPhoneDisabled() {
        return phoneDisabled;
    }

    public boolean isVideoDisabled() {
        return videoDisabled;
    }

    public boolean isLiveChatDisabled() {
        return liveChatDisabled;
    }

    public boolean isAllowChangeCost() {
        return allowChangeCost;
    }

    public boolean isAllowPhoneRateChange() {
        return allowPhoneRateChange;
    }

    public boolean isAllowVideoRateChange() {
        return allowVideoRateChange;
    }

    public boolean isAllowLiveChatRateChange() {
        return allowLiveChatRateChange;
    }
}
