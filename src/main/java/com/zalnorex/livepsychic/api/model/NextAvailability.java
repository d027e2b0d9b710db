/*
 * Both fields are strings. confirmMessage holds HTML, so display it through an HTML renderer, not
 * as plain text.
 */
package com.zalnorex.livepsychic.api.model;

/** The next date on which a rank can be reserved, and the HTML question that confirms it. */
public class NextAvailability {

    private String date;
    private String confirmMessage;

    public String getDate() {
        return date;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }
}
