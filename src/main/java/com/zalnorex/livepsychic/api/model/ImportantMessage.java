/*
 * A read-only titled message: a heading string and its body text.
 */
package com.zalnorex.livepsychic.api.model;

public class ImportantMessage {

    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
