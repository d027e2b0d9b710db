/*
 * Read-only statement line. amount is a signed double, and negative values mark money leaving the
 * referral balance; for example, a cash-out of 25 appears as -25.0. The date stays an unparsed
 * string.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * One line of the referral statement: an earning from a referred customer, a cash-out or a
 * redeem (negative amounts), with its date (yyyy-MM-dd) and status.
 */
public class ReferralStatement {

    private int id;
    private String date;
    private String description;
    private double amount;
    /** "pending", "approved", "paid" or "redeemed". */
    private String status;

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }
}
