/*
 * Each handler resolves the caller with backend.user and runs bill on the session before reading
 * or changing it. Charges, and an end for lack of balance, are therefore applied only when some
 * request on the session arrives, and the returned view already shows them. A session that bill
 * ends is stamped with the paid-up time, startedAt plus billed minutes times 60000, not the
 * request time, and close sets the advisor back to Online only if the status still reads Busy.
 * start bills the client's open session first, so one that has run out of money no longer counts,
 * and answers with an open chat with the same advisor rather than opening a second. view scans
 * every stored message and keeps those of the session with ids above afterId.
 */
package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.cents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the live chat (part of the backend replacement, stubs/backend): a client's paid,
 * timed chat with an advisor. A session is billed per begun minute at the advisor's
 * "liveChatCost" from the client's "balance" (users); the first minute is charged at the start,
 * and each later request on the session charges the minutes begun since. When the balance can't
 * pay for the next minute the session ends when the paid time runs out. While a session is open
 * the advisor's "liveChatStatus" reads "Busy" and no one else can start one; it is "Online" again
 * at the end. Either side reads and sends messages and may end the session; the advisor is the
 * operator whose user id is the psychic id.
 *
 * State: "liveChatSessions" ({"id", "userId", "psychicId", "costPerMinute", "startedAt" and
 * "endedAt" in epoch milliseconds, "active", "endReason", "minutes" billed, "cost" so far}) and
 * "liveChatMessages" ({"id", "sessionId", "senderId", "senderName", "fromPsychic", "message",
 * "createdAt" in epoch milliseconds}). Time is the system clock; moving a session's "startedAt"
 * back makes minutes pass.
 */
final class LiveEndpoints {

    private LiveEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("startLiveChat", fields -> start(backend, fields));
        backend.register("getLiveChatMessages", fields -> {
            JsonObject user = backend.user(fields);
            JsonObject session = session(backend, user, Backend.integer(fields, "sessionId"));
            if (session == null) {
                return Backend.error("Live chat not found");
            }
            bill(backend, session);
            return Backend.ok(view(backend, user, session, Backend.integer(fields, "afterId")));
        });
        backend.register("sendLiveChatMessage", fields -> send(backend, fields));
        backend.register("endLiveChat", fields -> {
            JsonObject user = backend.user(fields);
            JsonObject session = session(backend, user, Backend.integer(fields, "sessionId"));
            if (session == null) {
                return Backend.error("Live chat not found");
            }
            bill(backend, session);
            if (session.get("active").getAsBoolean()) {
                boolean client = user.get("id").getAsInt() == session.get("userId").getAsInt();
                close(backend, session, System.currentTimeMillis(), client ? "You ended the live chat."
                        : user.get("name").getAsString() + " ended the live chat.");
            }
            return Backend.ok(view(backend, user, session, Integer.MAX_VALUE));
        });
    }

    private static Map<String, Object> start(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        if (!"user".equals(user.get("type").getAsString())) {
            return Backend.error("Only clients can start a live chat.");
        }
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        String name = psychic.get("name").getAsString();
        int userId = user.get("id").getAsInt();
        JsonObject open = openSession(backend, "userId", userId);
        if (open != null) {
            bill(backend, open);
        }
        open = openSession(backend, "userId", userId);
        if (open != null) {
            if (open.get("psychicId").getAsInt() != psychic.get("id").getAsInt()) {
                return Backend.error("You are in a live chat with "
                        + backend.byId("psychics", open.get("psychicId").getAsInt()).get("name").getAsString() + " already.");
            }
            return Backend.ok(view(backend, user, open, 0));
        }
        if ("true".equals(fields.get("rejoin"))) {
            return Backend.error("You have no open live chat with " + name + ".");
        }
        if (psychic.get("liveChatDisabled").getAsBoolean()) {
            return Backend.error(name + " does not offer live chat.");
        }
        String status = psychic.get("liveChatStatus").getAsString();
        if ("Busy".equalsIgnoreCase(status)) {
            return Backend.error(name + " is in another live chat. Please try later.");
        }
        if (!"Online".equalsIgnoreCase(status)) {
            return Backend.error(name + " is not available for live chat now.");
        }
        double cost = psychic.get("liveChatCost").getAsDouble();
        if (user.get("balance").getAsDouble() < cost) {
            return Backend.error(String.format(Locale.US,
                    "Your balance is too low for a live chat with %s, which costs $%.2f per minute.", name, cost));
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", backend.nextId("liveChatSessions"));
        session.addProperty("userId", userId);
        session.addProperty("psychicId", psychic.get("id").getAsInt());
        session.addProperty("costPerMinute", cost);
        session.addProperty("startedAt", System.currentTimeMillis());
        session.addProperty("endedAt", 0L);
        session.addProperty("active", true);
        session.addProperty("endReason", "");
        session.addProperty("minutes", 0);
        session.addProperty("cost", 0.0);
        backend.list("liveChatSessions").add(session);
        psychic.addProperty("liveChatStatus", "Busy");
        bill(backend, session);
        return Backend.ok(view(backend, user, session, 0));
    }

    private static Map<String, Object> send(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        JsonObject session = session(backend, user, Backend.integer(fields, "sessionId"));
        if (session == null) {
            return Backend.error("Live chat not found");
        }
        bill(backend, session);
        if (!session.get("active").getAsBoolean()) {
            return Backend.error("This live chat has ended.");
        }
        String text = fields.get("message");
        if (text == null || text.trim().isEmpty()) {
            return Backend.error("Type a message first.");
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", backend.nextId("liveChatMessages"));
        message.addProperty("sessionId", session.get("id").getAsInt());
        message.addProperty("senderId", user.get("id").getAsInt());
        message.addProperty("senderName", user.get("name").getAsString());
        message.addProperty("fromPsychic", user.get("id").getAsInt() != session.get("userId").getAsInt());
        message.addProperty("message", text);
        message.addProperty("createdAt", System.currentTimeMillis());
        backend.list("liveChatMessages").add(message);
        return Backend.ok(view(backend, user, session, Backend.integer(fields, "afterId")));
    }

    /** The session if the user is its client or its advisor. */
    private static JsonObject session(Backend backend, JsonObject user, int sessionId) {
        JsonObject session = backend.byId("liveChatSessions", sessionId);
        if (session == null) {
            return null;
        }
        int id = user.get("id").getAsInt();
        boolean client = id == session.get("userId").getAsInt();
        boolean advisor = "operator".equals(user.get("type").getAsString()) && id == session.get("psychicId").getAsInt();
        return client || advisor ? session : null;
    }

    private static JsonObject openSession(Backend backend, String key, int id) {
        for (JsonElement element : backend.list("liveChatSessions")) {
            JsonObject session = element.getAsJsonObject();
            if (session.get(key).getAsInt() == id && session.get("active").getAsBoolean()) {
                return session;
            }
        }
        return null;
    }

    /** Charges each minute begun and not yet paid; ends the session when the balance falls short. */
    private static void bill(Backend backend, JsonObject session) {
        if (!session.get("active").getAsBoolean()) {
            return;
        }
        JsonObject client = backend.byId("users", session.get("userId").getAsInt());
        double cost = session.get("costPerMinute").getAsDouble();
        long startedAt = session.get("startedAt").getAsLong();
        long begun = (System.currentTimeMillis() - startedAt) / 60000 + 1;
        int minutes = session.get("minutes").getAsInt();
        while (minutes < begun) {
            double balance = client.get("balance").getAsDouble();
            if (balance < cost) {
                close(backend, session, startedAt + minutes * 60000L, "Your balance ran out.");
                break;
            }
            client.addProperty("balance", cents(balance - cost));
            minutes++;
            session.addProperty("minutes", minutes);
            session.addProperty("cost", cents(session.get("cost").getAsDouble() + cost));
        }
    }

    private static void close(Backend backend, JsonObject session, long at, String reason) {
        session.addProperty("active", false);
        session.addProperty("endedAt", at);
        session.addProperty("endReason", reason);
        JsonObject psychic = backend.byId("psychics", session.get("psychicId").getAsInt());
        if (psychic != null && "Busy".equals(psychic.get("liveChatStatus").getAsString())) {
            psychic.addProperty("liveChatStatus", "Online");
        }
    }

    /** The session as the user sees it, with the messages after afterId. */
    private static Map<String, Object> view(Backend backend, JsonObject user, JsonObject session, int afterId) {
        boolean active = session.get("active").getAsBoolean();
        long end = active ? System.currentTimeMillis() : session.get("endedAt").getAsLong();
        boolean client = user.get("id").getAsInt() == session.get("userId").getAsInt();
        JsonObject psychic = backend.byId("psychics", session.get("psychicId").getAsInt());
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", session.get("id").getAsInt());
        view.put("psychicId", session.get("psychicId").getAsInt());
        view.put("psychicName", psychic == null ? "" : psychic.get("name").getAsString());
        view.put("costPerMinute", session.get("costPerMinute").getAsDouble());
        view.put("active", active);
        view.put("endReason", session.get("endReason").getAsString());
        view.put("elapsedSeconds", Math.max(0, (end - session.get("startedAt").getAsLong()) / 1000));
        view.put("minutes", session.get("minutes").getAsInt());
        view.put("cost", session.get("cost").getAsDouble());
        view.put("balance", client ? user.get("balance").getAsDouble() : 0.0);
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement element : backend.list("liveChatMessages")) {
            JsonObject message = element.getAsJsonObject();
            if (message.get("sessionId").getAsInt() == session.get("id").getAsInt() && message.get("id").getAsInt() > afterId) {
                messages.add(message);
            }
        }
        view.put("messages", messages);
        return view;
    }
}
