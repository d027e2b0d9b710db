/*
 * Read-only ledger line for added credit. Because the date's layout is fixed-width and
 * most-significant first, plain string comparison already orders entries by time.
 */
package com.zalnorex.livepsychic.api.model;

/** Credit added to the balance: a bought pack or redeemed referral earnings. */
public class CreditHistoryItem {

    /** yyyy-MM-dd HH:mm */
    private String date;
    private String description;
    private double credit;

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public double getCredit() {
        return credit;
    }
}
