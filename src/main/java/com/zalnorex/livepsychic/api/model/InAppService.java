/*
 * Adds only the store product id to the inherited advisor service fields.
 */
package com.zalnorex.livepsychic.api.model;

/** A service as the app store sells it: the advisor's service with its store product id. */
public class InAppService extends PsychicService {

    private String sku;

    public String getSku() {
        return sku;
    }
}
