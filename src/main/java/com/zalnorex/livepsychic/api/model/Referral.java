/*
 * Read-only referral state. When enabled is false, disabledMessage carries the text to show. info
 * and terms contain HTML, and shareContent with shareLink make up what the user shares.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * The refer-and-earn programme as it stands for the user: whether it is open, the account's
 * verification steps it needs, its texts (HTML info and terms) and the user's share link.
 */
public class Referral {

    private boolean enabled;
    private String disabledMessage;
    /**
     * The same four flags as VerificationStatus, so keep the two classes in step when a
     * verification step is added.
     */
    private boolean phoneVerified;
    private boolean emailVerified;
    private boolean identityVerified;
    private boolean addressVerified;
    private String info;
    private String terms;
    private String shareContent;
    private String shareLink;

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisabledMessage() {
        return disabledMessage;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isIdentityVerified() {
        return identityVerified;
    }

    public boolean isAddressVerified() {
        return addressVerified;
    }

    public String getInfo() {
        return info;
    }

    public String getTerms() {
        return terms;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareLink() {
        return shareLink;
    }
}
