/*
 * Four read-only strings describing a call. Even the duration and the cost are kept as text, so
 * they cannot be summed or compared numerically without parsing first.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * A call as the backend knows it from the provider: the caller's leg ("in-progress" once
 * connected), the called party's leg (no-answer, busy, completed, cancelled, ...), and the time
 * talked and its cost, formatted for display.
 */
public class CallStatus {

    private String callStatus;
    /**
     * Compare the leg values as strings. An unset leg is null.
     */
    private String dialCallStatus;
    private String callDuration;
    private String dialCallCost;

    public String getCallStatus() {
        return callStatus;
    }

    public String getDialCallStatus() {
        return dialCallStatus;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getDialCallCost() {
        return dialCallCost;
    }
}
