package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the app's start (part of the backend replacement, stubs/backend): login, the badge
 * counts of the navigation, marking a badge read, and the important messages for the account.
 *
 * The badges count elements of state arrays that other endpoints keep, read defensively (a missing
 * array or field counts nothing): "referralStatements" ({"id", "userId"}), "serviceTestimonials"
 * ({"id", "psychicId", "status"}, or booleans "approved" and "rejected") and "refundRequests"
 * ({"id" or "requestId", "psychicId", "status"}); a testimonial or request is open while its status
 * is none of approved, rejected, refunded, deleted. A badge that can be marked read counts the
 * elements above the highest id seen when it was last marked ("badgeReads"); pending testimonials
 * count until they are moderated.
 */
final class StartEndpoints {

    static final String REFERRAL_STATEMENTS_BADGE = "referral_statements_count";
    static final String REFUND_REQUESTS_BADGE = "refund_requests_count";

    private StartEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("login", fields -> login(backend, fields));
        backend.register("getBadges", fields -> Backend.ok(badges(backend, backend.user(fields))));
        backend.register("markBadgeAsRead", fields -> {
            JsonObject user = backend.user(fields);
            String type = fields.get("type");
            if (!REFERRAL_STATEMENTS_BADGE.equals(type) && !REFUND_REQUESTS_BADGE.equals(type)) {
                return Backend.error("Unknown badge " + type);
            }
            int userId = user.get("id").getAsInt();
            int highest = 0;
            for (JsonObject item : badgeItems(backend, type, userId)) {
                highest = Math.max(highest, itemId(item));
            }
            JsonObject read = badgeRead(backend, userId, type);
            if (read == null) {
                read = new JsonObject();
                read.addProperty("id", backend.nextId("badgeReads"));
                read.addProperty("userId", userId);
                read.addProperty("type", type);
                backend.list("badgeReads").add(read);
            }
            read.addProperty("lastReadId", highest);
            return Backend.ok(null);
        });
        backend.register("getImportantMessages", fields -> {
            int userId = backend.user(fields).get("id").getAsInt();
            List<Map<String, Object>> messages = new ArrayList<>();
            for (JsonElement element : backend.list("importantMessages")) {
                JsonObject message = element.getAsJsonObject();
                int addressee = integer(message, "userId");
                if (addressee != 0 && addressee != userId) {
                    continue;
                }
                if (!message.has("readBy")) {
                    message.add("readBy", new JsonArray());
                }
                JsonArray readBy = message.getAsJsonArray("readBy");
                if (readBy.contains(new JsonPrimitive(userId))) {
                    continue;
                }
                // Each message is delivered once to each account.
                readBy.add(userId);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", integer(message, "id"));
                item.put("title", text(message, "title"));
                item.put("message", text(message, "message"));
                messages.add(item);
            }
            return Backend.ok(messages);
        });
    }

    private static Map<String, Object> login(Backend backend, Map<String, String> fields) {
        String email = fields.getOrDefault("email", "").trim();
        String password = fields.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return Backend.error("Please enter your email and password.");
        }
        JsonObject account = null;
        for (JsonElement element : backend.list("users")) {
            if (email.equalsIgnoreCase(text(element.getAsJsonObject(), "email"))) {
                account = element.getAsJsonObject();
            }
        }
        if (account == null) {
            return Backend.error("No account uses this email address.");
        }
        if (!password.equals(text(account, "password"))) {
            return Backend.error("The password is incorrect.");
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("accessToken", backend.login(account));
        session.put("userId", account.get("id").getAsInt());
        session.put("type", text(account, "type"));
        session.put("email", text(account, "email"));
        session.put("name", text(account, "name"));
        return Backend.ok(session);
    }

    private static Map<String, Object> badges(Backend backend, JsonObject user) {
        int userId = user.get("id").getAsInt();
        Map<String, Object> badges = new LinkedHashMap<>();
        badges.put("referralStatementsCount", unread(backend, REFERRAL_STATEMENTS_BADGE, userId));
        int pending = 0;
        for (JsonElement element : backend.list("serviceTestimonials")) {
            JsonObject testimonial = element.getAsJsonObject();
            if (integer(testimonial, "psychicId") == userId && isPending(testimonial)) {
                pending++;
            }
        }
        badges.put("pendingTestimonialsCount", pending);
        badges.put("refundRequestCount", unread(backend, REFUND_REQUESTS_BADGE, userId));
        return badges;
    }

    private static int unread(Backend backend, String type, int userId) {
        JsonObject read = badgeRead(backend, userId, type);
        int lastRead = read == null ? 0 : integer(read, "lastReadId");
        int count = 0;
        for (JsonObject item : badgeItems(backend, type, userId)) {
            if (itemId(item) > lastRead) {
                count++;
            }
        }
        return count;
    }

    /** The elements a markable badge counts for the account. */
    private static List<JsonObject> badgeItems(Backend backend, String type, int userId) {
        List<JsonObject> items = new ArrayList<>();
        boolean statements = REFERRAL_STATEMENTS_BADGE.equals(type);
        for (JsonElement element : backend.list(statements ? "referralStatements" : "refundRequests")) {
            JsonObject item = element.getAsJsonObject();
            if (statements && integer(item, "userId") == userId) {
                items.add(item);
            } else if (!statements && integer(item, "psychicId") == userId && isOpen(text(item, "status"))) {
                items.add(item);
            }
        }
        return items;
    }

    /** The account's read mark for the badge, or null when it was never marked read. */
    private static JsonObject badgeRead(Backend backend, int userId, String type) {
        for (JsonElement element : backend.list("badgeReads")) {
            JsonObject read = element.getAsJsonObject();
            if (integer(read, "userId") == userId && type.equals(text(read, "type"))) {
                return read;
            }
        }
        return null;
    }

    private static boolean isPending(JsonObject testimonial) {
        if (testimonial.has("status")) {
            return isOpen(text(testimonial, "status"));
        }
        return testimonial.has("approved") && !truthy(testimonial.get("approved"))
                && !(testimonial.has("rejected") && truthy(testimonial.get("rejected")));
    }

    /** Not yet handled: no status, or one other than approved, rejected, refunded or deleted. */
    private static boolean isOpen(String status) {
        return status == null || !(status.equalsIgnoreCase("approved") || status.equalsIgnoreCase("rejected")
                || status.equalsIgnoreCase("refunded") || status.equalsIgnoreCase("deleted"));
    }

    private static int itemId(JsonObject item) {
        return item.has("id") ? integer(item, "id") : integer(item, "requestId");
    }

    private static boolean truthy(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        String text = value.getAsString();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
