/*
 * Wraps one reason string for the advisor to pick from.
 */
package com.zalnorex.livepsychic.api.model;

/** A ready-made reason an advisor may give for refunding a question. */
public class RefundReason {

    private String reason;

    public String getReason() {
        return reason;
    }
}
