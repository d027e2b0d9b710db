/*
 * Wraps a single offered amount, held as a double.
 */
package com.zalnorex.livepsychic.api.model;

/** One amount the server offers for a rate or a bonus. */
public class MessageCost {

    private double cost;

    public double getCost() {
        return cost;
    }
}
