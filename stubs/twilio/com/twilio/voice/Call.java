/*
 * Holds one call's provider state, which only Switchboard changes.
 */
package com.twilio.voice;

import java.util.Map;

/**
 * Stand-in for Twilio Programmable Voice's {@code Call} (stubs/twilio; see {@link Switchboard}):
 * one voice call, outgoing or accepted from a {@link CallInvite}. The provider's state of the call
 * is kept here and changed only on the switchboard's provider thread.
 */
public class Call {

    /** Hears on the main thread whether the call connected and when it ended. */
    public interface Listener {

        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    final String sid;
    final String from;
    final String to;
    final Map<String, String> params;
    /** Where the provider posts this call's status callbacks; null when it has no backend. */
    final String statusCallbackUrl;
    final boolean incoming;
    volatile Listener listener;
    /** Incoming calls only: the state of the invite, changed under this call's lock. */
    CallInvite.State inviteState;

    /** The caller's leg: initiated, in-progress, then completed (or canceled before it connects). */
    String status = "initiated";
    /** The called party's leg: null until it rings, then ringing, in-progress and its outcome. */
    String dialStatus;
    long connectedAt;
    /** Whether the called party picked up, and when. */
    boolean answered;
    long answeredAt;
    long endedAt;
    boolean ended;

    Call(String sid, String from, String to, Map<String, String> params, String statusCallbackUrl, boolean incoming) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.params = params;
        this.statusCallbackUrl = statusCallbackUrl;
        this.incoming = incoming;
    }

    /**
     * The sid is set when the Call is made, so it is never null here; the Twilio SDK gives null
     * until the call is ringing.
     */
    public String getSid() {
        return sid;
    }

    /** Hangs up from this device; the listener then hears onDisconnected. */
    public void disconnect() {
        Switchboard.hangUpHere(this);
    }
}
