package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.bool;
import static com.zalnorex.livepsychic.backend.Backend.cents;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.pair;
import static com.zalnorex.livepsychic.backend.Backend.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the voice and video calls (part of the backend replacement, stubs/backend): the
 * voice provider's access token, the provider's status callbacks and the call status the call
 * screen reads, the checks before a call, the client's blocked advisors and verification state,
 * and ending an advisor's live broadcast when they take a call.
 *
 * Identities: user id N calls and is called as "client:clientN" (the access token's identity is
 * "clientN"). The provider (stubs/twilio) posts each change of a call to "twilioStatusCallback"
 * (no session: CallSid, From, To, CallStatus, CallDuration, DialCallStatus, DialCallDuration and the
 * call's params, of which "type" is "voice" or "video"). Of the two parties the advisor (an
 * "operator") is the psychic and the other the client. When the called party's leg completes, the
 * client is charged the advisor's "callCost" ("videoCallCost" for video) per begun minute of
 * DialCallDuration from their "balance" (users), at most what the balance holds.
 *
 * State: "calls" ({"id", "sid", "clientId", "psychicId", "type", "status" (the caller's leg),
 * "dialCallStatus" (the called party's leg: ringing, in-progress, completed, busy, no-answer or
 * cancelled), "duration" in seconds talked, "cost" charged, "charged", "createdAt" and "updatedAt"
 * in epoch milliseconds}). Read: "blocks" ({"userId", "psychicId"}: a client blocked an advisor,
 * kept by the profile's block and unblock), "blockedClients" ({"id", "psychicId",
 * "userId"}: an advisor blocked a client), "verifications" ({"userId", "phoneVerified",
 * "emailVerified", "identityVerified", "addressVerified"}; none means nothing is verified) and
 * "psychics" (their "liveStream" is set false by forceDisconnectBroadcast).
 */
final class CallEndpoints {

    private static final int TOKEN_LIFETIME_SECONDS = 3600;

    private CallEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("getTwilioAccessToken", fields -> {
            JsonObject user = backend.user(fields);
            return Backend.ok(accessToken("client" + user.get("id").getAsInt()));
        });
        backend.register("twilioStatusCallback", fields -> statusCallback(backend, fields));
        backend.register("callStatus", fields -> {
            JsonObject user = backend.user(fields);
            JsonObject call = call(backend, fields.get("callSid"));
            int userId = user.get("id").getAsInt();
            if (call == null || (call.get("clientId").getAsInt() != userId && call.get("psychicId").getAsInt() != userId)) {
                return Backend.error("Call not found");
            }
            String field = fields.get("field");
            Map<String, Object> status = new LinkedHashMap<>();
            if ("call_status".equals(field)) {
                status.put("callStatus", string(call, "status"));
            } else if ("dial_call_status".equals(field)) {
                status.put("dialCallStatus", string(call, "dialCallStatus"));
            } else {
                return Backend.error("Unknown call status field " + field);
            }
            int duration = call.get("duration").getAsInt();
            status.put("callDuration", duration / 3600 > 0
                    ? String.format(Locale.US, "%d:%02d:%02d", duration / 3600, duration % 3600 / 60, duration % 60)
                    : String.format(Locale.US, "%d:%02d", duration / 60, duration % 60));
            status.put("dialCallCost", String.format(Locale.US, "$%.2f", call.get("cost").getAsDouble()));
            return Backend.ok(status);
        });
        backend.register("phoneCallValidation", fields -> validation(backend, fields, false));
        backend.register("videoCallValidation", fields -> validation(backend, fields, true));
        backend.register("getBlockedAdvisors", fields -> {
            int userId = backend.user(fields).get("id").getAsInt();
            Map<String, Object> lists = new LinkedHashMap<>();
            lists.put("blockedAdvisors", advisors(backend, "blocks", userId));
            lists.put("blockedBy", advisors(backend, "blockedClients", userId));
            return Backend.ok(lists);
        });
        backend.register("getVerificationStatus", fields -> {
            JsonObject verification = verification(backend, backend.user(fields).get("id").getAsInt());
            Map<String, Object> status = new LinkedHashMap<>();
            for (String step : new String[]{"phoneVerified", "emailVerified", "identityVerified", "addressVerified"}) {
                status.put(step, bool(verification, step));
            }
            return Backend.ok(status);
        });
        backend.register("forceDisconnectBroadcast", fields -> {
            JsonObject user = backend.user(fields);
            int userId = Backend.integer(fields, "userId");
            if (userId != user.get("id").getAsInt()) {
                return Backend.error("Only your own broadcast can be ended.");
            }
            JsonObject psychic = backend.byId("psychics", userId);
            if (psychic != null) {
                psychic.addProperty("liveStream", false);
            }
            return Backend.ok(null);
        });
    }

    /**
     * A JWT-shaped token granting voice calls to the identity until it expires, holding only what
     * the provider stand-in reads ("exp", "grants"."identity"); it is not signed, and its third part
     * only stands where the signature would be.
     */
    private static String accessToken(String identity) {
        JsonObject grants = new JsonObject();
        grants.addProperty("identity", identity);
        JsonObject payload = new JsonObject();
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS);
        payload.add("grants", grants);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    /** Records the change the provider reports and charges a completed call once. */
    private static Map<String, Object> statusCallback(Backend backend, Map<String, String> fields) {
        String sid = fields.get("CallSid");
        if (sid == null || sid.isEmpty()) {
            return Backend.error("CallSid missing");
        }
        JsonObject call = call(backend, sid);
        if (call == null) {
            int from = identityId(fields.get("From"));
            int to = identityId(fields.get("To"));
            JsonObject caller = backend.byId("users", from);
            boolean advisorCalls = caller != null && "operator".equals(caller.get("type").getAsString());
            call = new JsonObject();
            call.addProperty("id", backend.nextId("calls"));
            call.addProperty("sid", sid);
            call.addProperty("clientId", advisorCalls ? to : from);
            call.addProperty("psychicId", advisorCalls ? from : to);
            call.addProperty("type", "video".equals(fields.get("type")) ? "video" : "voice");
            call.addProperty("duration", 0);
            call.addProperty("cost", 0.0);
            call.addProperty("charged", false);
            call.addProperty("createdAt", System.currentTimeMillis());
            backend.list("calls").add(call);
        }
        if (fields.get("CallStatus") != null) {
            call.addProperty("status", fields.get("CallStatus"));
        }
        String dialStatus = fields.get("DialCallStatus");
        if (dialStatus != null) {
            // The app reads the provider's "canceled" as "cancelled".
            call.addProperty("dialCallStatus", "canceled".equals(dialStatus) ? "cancelled" : dialStatus);
        }
        call.addProperty("updatedAt", System.currentTimeMillis());
        if ("completed".equals(dialStatus) && !call.get("charged").getAsBoolean()) {
            int duration = Math.max(0, Backend.integer(fields, "DialCallDuration"));
            call.addProperty("duration", duration);
            call.addProperty("charged", true);
            JsonObject psychic = backend.byId("psychics", call.get("psychicId").getAsInt());
            JsonObject client = backend.byId("users", call.get("clientId").getAsInt());
            if (psychic != null && client != null) {
                double rate = psychic.get("video".equals(call.get("type").getAsString()) ? "videoCallCost" : "callCost").getAsDouble();
                double balance = client.get("balance").getAsDouble();
                double cost = Math.min(balance, cents((duration + 59) / 60 * rate));
                client.addProperty("balance", Backend.round(balance - cost));
                call.addProperty("cost", cost);
            }
        }
        return Backend.ok(null);
    }

    /**
     * The checks before a call, in the order the app reads them: the client blocked the advisor,
     * the advisor blocked the client, (video) the account is not verified, and "validated": true
     * when the call may not be placed, with the reason (only clients call; the advisor takes no
     * calls of this kind). Balance and the advisor's status are the call screen's to check.
     */
    private static Map<String, Object> validation(Backend backend, Map<String, String> fields, boolean video) {
        JsonObject user = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        int userId = user.get("id").getAsInt();
        int psychicId = psychic.get("id").getAsInt();
        String name = psychic.get("name").getAsString();
        String kind = video ? "video calls" : "phone calls";
        Map<String, Object> result = new LinkedHashMap<>();
        boolean blockedAdvisor = pair(backend, "blocks", userId, psychicId) != null;
        result.put("blockedAdvisor", blockedAdvisor);
        result.put("blockedAdvisorMessage", blockedAdvisor ? "You have blocked " + name + ". Unblock the advisor to call." : "");
        boolean blocked = pair(backend, "blockedClients", userId, psychicId) != null;
        result.put("blocked", blocked);
        result.put("blockedMessage", blocked ? name + " does not take calls from you." : "");
        JsonObject verification = verification(backend, userId);
        boolean verificationRequired = video && !(bool(verification, "phoneVerified") && bool(verification, "emailVerified")
                && bool(verification, "identityVerified") && bool(verification, "addressVerified"));
        result.put("verificationRequired", verificationRequired);
        result.put("verificationMessage", verificationRequired ? "Please verify your account to make video calls." : "");
        String error = "";
        if (!"user".equals(user.get("type").getAsString())) {
            error = "Only clients can call advisors.";
        } else if (psychic.get(video ? "videoDisabled" : "phoneDisabled").getAsBoolean()) {
            error = name + " does not take " + kind + ".";
        }
        result.put("validated", !error.isEmpty());
        result.put("validationErrorMessage", error);
        return Backend.ok(result);
    }

    private static JsonObject call(Backend backend, String sid) {
        if (sid == null) {
            return null;
        }
        for (JsonElement element : backend.list("calls")) {
            if (sid.equals(element.getAsJsonObject().get("sid").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The profiles of the advisors the named array pairs with the client. */
    private static List<JsonObject> advisors(Backend backend, String name, int userId) {
        List<JsonObject> advisors = new ArrayList<>();
        for (JsonElement element : backend.list(name)) {
            JsonObject item = element.getAsJsonObject();
            JsonObject psychic = backend.byId("psychics", integer(item, "psychicId"));
            if (integer(item, "userId") == userId && psychic != null) {
                advisors.add(psychic);
            }
        }
        return advisors;
    }

    private static JsonObject verification(Backend backend, int userId) {
        for (JsonElement element : backend.list("verifications")) {
            if (integer(element.getAsJsonObject(), "userId") == userId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user id of an identity such as "client:client12", or 0. */
    private static int identityId(String identity) {
        String id = identity == null ? "" : identity.replaceFirst("^client:", "").replaceFirst("^client", "");
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
