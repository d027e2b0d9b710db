/*
 * Voice, Call and CallInvite hand their requests here, and each step runs in order on the single
 * daemon provider thread. The class lock guards the shared calls map, the latest call, the far-end
 * mode and the clock offset. Each Call's own lock guards its invite state. Listeners are always
 * reached by posting to the main looper, never called directly from the provider thread.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.shared.AppModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the Twilio Voice stand-in (stubs/twilio), not a Twilio API: the provider's side of the
 * calls that {@link Voice}, {@link Call} and {@link CallInvite} stand in for, run in-process on
 * one provider thread.
 * <ul>
 * <li>An access token is the backend's JWT; its payload's {@code grants.identity} (for example
 * "client1") is the caller, and an expired or unreadable token is refused (error 20101).</li>
 * <li>An outgoing call connects the caller to the provider ({@code onConnected}), then rings the
 * called party, who answers as {@link #setFarEnd} says: at once (the default), not at all (it
 * rings until no-answer after {@link #RING_TIMEOUT_SECONDS}), busy, or no answer.
 * {@link #hangUp()} ends the call from the far end (a ringing call so declined is busy).</li>
 * <li>An incoming call is made with {@link #incomingCall}, which returns the pending
 * {@link CallInvite} a push would deliver; the host puts it in the intent that starts the call
 * screen. Accepting answers it, rejecting ends it busy, {@link #hangUp()} before that is the caller
 * giving up (the invite becomes CANCELED) and after it ends the call.</li>
 * <li>Each change of a call is posted, as the provider's status callbacks are, to the app's backend
 * at {@link #STATUS_CALLBACK} beside its API (the base URL is the app's own setting: the system
 * property {@code livepsychic.api.url} over the string resource {@code api_base_url}): a form with
 * CallSid, From, To ("client:client&lt;id&gt;"), CallStatus (initiated, in-progress, completed or
 * canceled), CallDuration, DialCallStatus (ringing, in-progress, completed, busy, no-answer or
 * canceled), DialCallDuration (seconds talked) and the params the call was placed with.</li>
 * </ul>
 * Listeners hear on the main thread. {@link #flush()} waits until every queued step and callback
 * is done; {@link #advanceClock} moves the provider's clock on, so durations need no waiting.
 */
public final class Switchboard {

    /** How the party an outgoing call rings answers it. */
    public enum FarEnd {
        ANSWER,
        RING,
        BUSY,
        NO_ANSWER
    }

    /** The backend endpoint, beside the app's API, that receives the status callbacks. */
    public static final String STATUS_CALLBACK = "twilioStatusCallback";
    /** How long a call rings before the provider gives up with no-answer (real seconds). */
    public static final int RING_TIMEOUT_SECONDS = 30;
    static final int ERROR_INVALID_TOKEN = 20101;
    static final int ERROR_GENERIC = 31000;

    private static final String TAG = "Switchboard";
    private static final ScheduledExecutorService provider = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "voice-provider");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Call> calls = new HashMap<>();
    private static FarEnd farEnd = FarEnd.ANSWER;
    private static long clockOffsetMillis;
    private static Call current;

    private Switchboard() {
    }

    /** How the party rings answers the outgoing calls placed from now on. */
    public static synchronized void setFarEnd(FarEnd mode) {
        farEnd = mode;
    }

    /**
     * The other party of the latest call hangs up: an answered call completes, a ringing outgoing
     * call is declined (busy), and a pending invite is given up by its caller (canceled).
     */
    public static void hangUp() {
        Call call = current();
        provider.execute(() -> hangUpThere(call));
    }

    /**
     * A call from {@code from} to {@code to} (identities such as "client:client1"), as its push
     * delivers it: the returned invite is pending and rings until it is accepted, rejected or
     * given up. The params travel with the call to the backend.
     */
    public static CallInvite incomingCall(Context context, String from, String to, Map<String, String> params) {
        Call call = new Call(newSid(), from, to, new HashMap<>(params), statusCallbackUrl(context), true);
        call.inviteState = CallInvite.State.PENDING;
        track(call);
        provider.execute(() -> {
            report(call);
            call.status = "in-progress";
            call.connectedAt = now();
            call.dialStatus = "ringing";
            report(call);
        });
        provider.schedule(() -> ringOut(call), RING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return new CallInvite(call);
    }

    /** Moves the provider's clock on, as if that many seconds had passed. */
    public static synchronized void advanceClock(long seconds) {
        clockOffsetMillis += seconds * 1000;
    }

    /** Waits until every step and status callback queued so far is done. */
    public static void flush() {
        try {
            provider.submit(() -> {
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every call silently and answers at once again, with the real clock. */
    public static void reset() {
        try {
            provider.submit(() -> {
                synchronized (Switchboard.class) {
                    for (Call call : calls.values()) {
                        call.ended = true;
                    }
                    calls.clear();
                    current = null;
                    farEnd = FarEnd.ANSWER;
                    clockOffsetMillis = 0;
                }
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Call dial(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        String identity = identity(accessToken);
        Call call = new Call(newSid(), identity == null ? null : "client:" + identity, params.get("To"),
                new HashMap<>(params), statusCallbackUrl(context), false);
        call.listener = listener;
        track(call);
        FarEnd mode;
        synchronized (Switchboard.class) {
            mode = farEnd;
        }
        provider.execute(() -> {
            if (call.ended) {
                return;
            }
            // A call with no To is refused here. Twilio passes the params to the TwiML
            // application, which decides whom to dial.
            if (call.from == null || call.to == null) {
                // Refused before the provider creates the call, so no callback tells of it.
                call.ended = true;
                CallException error = call.from == null
                        ? new CallException(ERROR_INVALID_TOKEN, "Invalid access token")
                        : new CallException(ERROR_GENERIC, "The call has no callee (To)");
                onMain(() -> listener.onConnectFailure(call, error));
                return;
            }
            report(call);
            call.status = "in-progress";
            call.connectedAt = now();
            report(call);
            onMain(() -> listener.onConnected(call));
            call.dialStatus = "ringing";
            report(call);
            switch (mode) {
                case ANSWER:
                    answerThere(call);
                    break;
                case BUSY:
                    finish(call, "busy");
                    break;
                case NO_ANSWER:
                    finish(call, "no-answer");
                    break;
                default:
                    provider.schedule(() -> ringOut(call), RING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        });
        return call;
    }

    /**
     * Registration succeeds once the token yields an identity and a channel and token are given.
     * Nothing is sent to a push service or to Twilio, which stores the binding so that pushes
     * reach this device.
     */
    static void register(String accessToken, Voice.RegistrationChannel channel, String registrationToken,
                         RegistrationListener listener) {
        provider.execute(() -> {
            String identity = identity(accessToken);
            if (identity == null || channel == null || registrationToken == null) {
                RegistrationException error = identity == null
                        ? new RegistrationException(ERROR_INVALID_TOKEN, "Invalid access token")
                        : new RegistrationException(ERROR_GENERIC, "No push channel or token");
                onMain(() -> listener.onError(error, accessToken, registrationToken));
                return;
            }
            onMain(() -> listener.onRegistered(accessToken, registrationToken));
        });
    }

    static synchronized Call find(String sid) {
        return calls.get(sid);
    }

    /** This device hangs up: before the call connects it is canceled, after it it completes. */
    static void hangUpHere(Call call) {
        provider.execute(() -> {
            if (call.ended) {
                return;
            }
            if (!"in-progress".equals(call.status)) {
                call.ended = true;
                call.endedAt = now();
                call.status = "canceled";
                report(call);
                notifyDisconnected(call);
                return;
            }
            finish(call, call.answered ? "completed" : "canceled");
        });
    }

    static Call accept(Call call, Call.Listener listener) {
        boolean pending;
        synchronized (call) {
            pending = call.inviteState == CallInvite.State.PENDING;
            if (pending) {
                call.inviteState = CallInvite.State.ACCEPTED;
                call.listener = listener;
            }
        }
        if (!pending) {
            CallException error = new CallException(ERROR_GENERIC, "The call invite is no longer pending");
            onMain(() -> listener.onConnectFailure(call, error));
            return call;
        }
        provider.execute(() -> {
            if (call.ended) {
                return;
            }
            call.answered = true;
            call.answeredAt = now();
            call.dialStatus = "in-progress";
            report(call);
            onMain(() -> listener.onConnected(call));
        });
        return call;
    }

    static void reject(Call call) {
        synchronized (call) {
            if (call.inviteState != CallInvite.State.PENDING) {
                return;
            }
            call.inviteState = CallInvite.State.REJECTED;
        }
        provider.execute(() -> {
            if (!call.ended) {
                finish(call, "busy");
            }
        });
    }

    private static void answerThere(Call call) {
        if (call == null || call.incoming || call.ended || call.answered || call.dialStatus == null) {
            return;
        }
        call.answered = true;
        call.answeredAt = now();
        call.dialStatus = "in-progress";
        report(call);
    }

    private static void hangUpThere(Call call) {
        if (call == null || call.ended) {
            return;
        }
        if (call.incoming) {
            boolean givenUp;
            synchronized (call) {
                givenUp = call.inviteState == CallInvite.State.PENDING;
                if (givenUp) {
                    call.inviteState = CallInvite.State.CANCELED;
                }
            }
            if (givenUp) {
                finish(call, "canceled");
            } else if (call.answered) {
                finish(call, "completed");
            }
        } else if (call.dialStatus != null) {
            finish(call, call.answered ? "completed" : "busy");
        }
    }

    private static void ringOut(Call call) {
        if (call.ended || call.answered) {
            return;
        }
        if (call.incoming) {
            synchronized (call) {
                if (call.inviteState != CallInvite.State.PENDING) {
                    return;
                }
                call.inviteState = CallInvite.State.CANCELED;
            }
        }
        finish(call, "no-answer");
    }

    /** Ends a connected call with the called party's outcome. */
    private static void finish(Call call, String dialOutcome) {
        call.ended = true;
        call.endedAt = now();
        call.dialStatus = dialOutcome;
        call.status = "completed";
        report(call);
        notifyDisconnected(call);
    }

    private static void notifyDisconnected(Call call) {
        Call.Listener listener = call.listener;
        if (listener != null) {
            onMain(() -> listener.onDisconnected(call, null));
        }
    }

    /** Posts the call's state to the backend as a status callback; a failed post is only logged. */
    private static void report(Call call) {
        if (call.statusCallbackUrl == null) {
            return;
        }
        Map<String, String> form = new LinkedHashMap<>(call.params);
        form.put("CallSid", call.sid);
        form.put("From", call.from);
        form.put("To", call.to);
        form.put("CallStatus", call.status);
        if ("completed".equals(call.status)) {
            form.put("CallDuration", String.valueOf((call.endedAt - call.connectedAt) / 1000));
        }
        if (call.dialStatus != null) {
            form.put("DialCallStatus", call.dialStatus);
            if (call.ended) {
                form.put("DialCallDuration", String.valueOf(call.answered ? (call.endedAt - call.answeredAt) / 1000 : 0));
            }
        }
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (field.getValue() != null) {
                    body.append(body.length() == 0 ? "" : "&")
                            .append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(call.statusCallbackUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Status callback of " + call.sid + " answered HTTP " + code);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            Log.w(TAG, "Status callback of " + call.sid + " not delivered: " + e);
        }
    }

    private static String statusCallbackUrl(Context context) {
        String base = System.getProperty(AppModule.BASE_URL_PROPERTY, context.getString(R.string.api_base_url));
        return (base.endsWith("/") ? base : base + "/") + STATUS_CALLBACK;
    }

    /** The identity an access token grants, or null when it is unreadable or expired. */
    private static String identity(String accessToken) {
        String[] parts = accessToken == null ? new String[0] : accessToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            if (payload.optLong("exp") * 1000 < System.currentTimeMillis()) {
                return null;
            }
            String identity = payload.getJSONObject("grants").optString("identity");
            return identity.isEmpty() ? null : identity;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static synchronized void track(Call call) {
        calls.put(call.sid, call);
        current = call;
    }

    private static synchronized Call current() {
        return current;
    }

    /**
     * The offset moves only the timestamps behind the reported durations. The ring timeout still
     * waits real seconds, and identity() checks expiry against the real clock.
     */
    private static synchronized long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /**
     * Has the CA prefix and 32 hex digits of a Twilio call sid, but it is made locally from a
     * random UUID rather than assigned by Twilio.
     */
    private static String newSid() {
        return "CA" + UUID.randomUUID().toString().replace("-", "");
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
