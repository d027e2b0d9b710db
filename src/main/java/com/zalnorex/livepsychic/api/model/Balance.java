/*
 * Wraps the account's single balance as a read-only double.
 */
package com.zalnorex.livepsychic.api.model;

public class Balance {

    private double balance;

    public double getBalance() {
        return balance;
    }
}
