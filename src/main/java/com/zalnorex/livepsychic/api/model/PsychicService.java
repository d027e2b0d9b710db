/*
 * Read-only service offer. psychicId and psychicName name the seller, so each item stands alone
 * without a separate profile, and price is a raw double. InAppService extends it with a store sku.
 */
package com.zalnorex.livepsychic.api.model;

/** A service an advisor sells (a reading delivered later), with the advisor's name. */
public class PsychicService {

    private int psychicId;
    private String psychicName;
    private String title;
    private String description;
    private double price;

    public int getPsychicId() {
        return psychicId;
    }

    public String getPsychicName() {
        return psychicName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }
}
