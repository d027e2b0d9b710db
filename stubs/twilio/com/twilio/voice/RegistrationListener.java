/*
 * Hears the one outcome of each register call.
 */
package com.twilio.voice;

/**
 * Stand-in for Twilio Programmable Voice's {@code RegistrationListener} (stubs/twilio; see
 * {@link Switchboard}): the outcome of {@link Voice#register}, on the main thread.
 */
public interface RegistrationListener {

    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
