/*
 * Common envelope that each typed response extends with its own data field; it is filled only by
 * parsing, as there are no setters.
 */
package com.zalnorex.livepsychic.api.response;

/** The envelope of every server answer: whether it succeeded, and its message or error. */
public class BaseResponse {

    private boolean success;
    private String message;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Reads the same field as isSuccess.
     */
    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
