/*
 * Read-only refund request. It has two reason fields: rejectReason carries the advisor's text
 * after a rejection, separate from reason. amount is a raw double, while date stays a string.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * A client's request to have a paid message refunded by the advisor who answered it; once handled
 * its status is "refunded" or "rejected" (with the advisor's reason).
 */
public class RefundRequest {

    private int id;
    private String clientName;
    private String message;
    private double amount;
    private String reason;
    private String status;
    private String rejectReason;
    private String date;

    /**
     * Named getRequestId even though the field is id, so code and searches looking for getId will
     * not find it.
     */
    public int getRequestId() {
        return id;
    }

    public String getClientName() {
        return clientName;
    }

    public String getMessage() {
        return message;
    }

    public double getAmount() {
        return amount;
    }

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public String getDate() {
        return date;
    }
}
