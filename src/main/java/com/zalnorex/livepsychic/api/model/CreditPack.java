/*
 * Read-only store listing. sku ties it to the store's product, credit is the numeric amount added,
 * and price stays a preformatted string for display rather than arithmetic.
 */
package com.zalnorex.livepsychic.api.model;

/** A pack of credit the store sells under its product id (sku). */
public class CreditPack {

    private int id;
    private String sku;
    private String title;
    /** The credit it adds to the balance. */
    private double credit;
    /** The store price, formatted. */
    private String price;

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public double getCredit() {
        return credit;
    }

    public String getPrice() {
        return price;
    }
}
