/*
 * Pairs a numeric error code with a message.
 */
package com.twilio.voice;

/**
 * Stand-in for Twilio Programmable Voice's {@code CallException} (stubs/twilio; see
 * {@link Switchboard}): why a call failed to connect or ended with an error, as an error code and
 * a message.
 */
public class CallException extends Exception {

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
