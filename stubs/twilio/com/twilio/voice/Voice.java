package com.twilio.voice;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Twilio Programmable Voice's {@code Voice} entry point (com.twilio:voice-android
 * 2.x API; stubs/twilio). The served Twilio SDKs have another API and need native code, so calls
 * run through the in-process {@link Switchboard}, which plays the provider's part: it connects and
 * ends calls and reports each change to the app's backend as the provider's status callbacks
 * would. Only the members the app calls are here.
 */
public final class Voice {

    /** The push service a device registers with to receive incoming calls. */
    public enum RegistrationChannel {
        FCM,
        GCM
    }

    private Voice() {
    }

    /**
     * Places a call from the identity the access token carries to {@code params.get("To")}; the
     * other params travel with the call to the backend. The listener hears on the main thread.
     */
    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        return Switchboard.dial(context, accessToken, params, listener);
    }

    /** Registers the token's identity to receive incoming calls through the push token. */
    public static void register(Context context, String accessToken, RegistrationChannel registrationChannel,
                                String registrationToken, RegistrationListener listener) {
        Switchboard.register(accessToken, registrationChannel, registrationToken, listener);
    }
}
