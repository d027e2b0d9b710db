/*
 * Read-only offer settings. The banner flag and its texts arrive together, so one object decides
 * both whether the banner shows and what it shows.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * The free-credit offer for new customers as the server sets it for this user and device: whether
 * its banner shows, the banner's two lines, the terms, and the offer's launch date (Unix seconds).
 */
public class FreeCreditForNewCustomer {

    private boolean bannerEnabled;
    /**
     * Seconds, not milliseconds: multiply by 1000L before building a java.util.Date. As an int it
     * holds at most 2147483647 seconds after the epoch.
     */
    private int launchDate;
    private String line1Text;
    private String line2Text;
    private String termsConditionsText;

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public int getLaunchDate() {
        return launchDate;
    }

    public String getLine1Text() {
        return line1Text;
    }

    public String getLine2Text() {
        return line2Text;
    }

    public String getTermsConditionsText() {
        return termsConditionsText;
    }
}
