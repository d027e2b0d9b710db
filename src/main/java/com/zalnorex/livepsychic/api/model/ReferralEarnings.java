/*
 * Read-only earnings summary. The amounts are preformatted strings meant for display, not
 * calculation. Each action has its own permission flag and alert string.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * The user's referral earnings, formatted for display, and whether they may be cashed out or
 * redeemed now; each alert message says why not, or (redeem) asks to confirm.
 */
public class ReferralEarnings {

    private String balance;
    private String totalEarnings;
    private boolean allowedToCashout;
    private String cashoutAlertMessage;
    /**
     * Independent of allowedToCashout, so one action can be allowed while the other is not.
     */
    private boolean allowedToRedeem;
    private String redeemAlertMessage;

    public String getBalance() {
        return balance;
    }

    public String getTotalEarnings() {
        return totalEarnings;
    }

    public boolean isAllowedToCashout() {
        return allowedToCashout;
    }

    public String getCashoutAlertMessage() {
        return cashoutAlertMessage;
    }

    public boolean isAllowedToRedeem() {
        return allowedToRedeem;
    }

    public String getRedeemAlertMessage() {
        return redeemAlertMessage;
    }
}
