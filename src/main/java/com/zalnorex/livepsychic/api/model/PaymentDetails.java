/*
 * Two read-only strings naming the payout recipient; either is null until set.
 */
package com.zalnorex.livepsychic.api.model;

/** Where the client's referral cash-outs are paid: the account holder and the PayPal address. */
public class PaymentDetails {

    private String fullName;
    private String paypalEmail;

    public String getFullName() {
        return fullName;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }
}
