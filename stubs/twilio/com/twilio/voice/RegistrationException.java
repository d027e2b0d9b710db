/*
 * Pairs a numeric error code with a message.
 */
package com.twilio.voice;

/**
 * Stand-in for Twilio Programmable Voice's {@code RegistrationException} (stubs/twilio; see
 * {@link Switchboard}): why a device could not register for incoming calls.
 */
public class RegistrationException extends Exception {

    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
