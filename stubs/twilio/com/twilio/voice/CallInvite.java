/*
 * Wraps a live Call and reads its invite state under that Call's lock. Parcelling keeps only sid,
 * from and to, so the receiving side finds the Call again through Switchboard.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Stand-in for Twilio Programmable Voice's {@code CallInvite} (stubs/twilio; see
 * {@link Switchboard}): an incoming call as a push delivers it. It is made by
 * {@link Switchboard#incomingCall}; it travels in intents as a Parcelable and keeps reading the
 * live state of its call after being unparcelled.
 */
public class CallInvite implements Parcelable {

    public enum State {
        PENDING,
        ACCEPTED,
        REJECTED,
        CANCELED
    }

    private final Call call;

    CallInvite(Call call) {
        this.call = call;
    }

    public State getState() {
        synchronized (call) {
            return call.inviteState;
        }
    }

    /** Answers the call; the listener hears onConnected, or onConnectFailure if it is no longer pending. */
    public Call accept(Context context, Call.Listener listener) {
        return Switchboard.accept(call, listener);
    }

    /** Declines the call; the caller hears busy. */
    public void reject(Context context) {
        Switchboard.reject(call);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(call.sid);
        dest.writeString(call.from);
        dest.writeString(call.to);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel source) {
            String sid = source.readString();
            String from = source.readString();
            String to = source.readString();
            Call call = Switchboard.find(sid);
            if (call == null) {
                // The switchboard no longer knows the call (another process): it is over.
                call = new Call(sid, from, to, new HashMap<>(), null, true);
                call.inviteState = State.CANCELED;
                call.ended = true;
            }
            return new CallInvite(call);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
