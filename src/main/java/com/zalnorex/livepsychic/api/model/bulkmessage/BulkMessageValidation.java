/*
 * Unlike the response models, this one is built through its constructor and is Serializable, so it
 * can be passed to the bulk message screen. It cannot be changed after construction. Whether
 * balance covers totalCost is left to the reader: a balance of 10.0 with a totalCost of 12.5
 * leaves a shortfall of 2.5.
 */
package com.zalnorex.livepsychic.api.model.bulkmessage;

import java.io.Serializable;

/**
 * What the caller of the bulk message screen checked before opening it: the longest text and
 * recording the advisors accept, the client's balance and what the message costs in total.
 */
public class BulkMessageValidation implements Serializable {

    private int maxCharacters;
    private int maximumRecordingDuration;
    private double balance;
    private double totalCost;

    public BulkMessageValidation(int maxCharacters, int maximumRecordingDuration, double balance, double totalCost) {
        this.maxCharacters = maxCharacters;
        this.maximumRecordingDuration = maximumRecordingDuration;
        this.balance = balance;
        this.totalCost = totalCost;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public int getMaximumRecordingDuration() {
        return maximumRecordingDuration;
    }

    public double getBalance() {
        return balance;
    }

    public double getTotalCost() {
        return totalCost;
    }
}
