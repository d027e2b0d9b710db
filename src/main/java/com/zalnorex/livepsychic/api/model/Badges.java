/*
 * Three read-only counters, one per badge: referral statements, pending testimonials and refund
 * requests. An unset counter reads as zero.
 */
package com.zalnorex.livepsychic.api.model;

/** The counts shown on the navigation items: what is new or waits for the account. */
public class Badges {

    private int referralStatementsCount;
    private int pendingTestimonialsCount;
    private int refundRequestCount;

    public int getReferralStatementsCount() {
        return referralStatementsCount;
    }

    public int getPendingTestimonialsCount() {
        return pendingTestimonialsCount;
    }

    public int getRefundRequestCount() {
        return refundRequestCount;
    }
}
