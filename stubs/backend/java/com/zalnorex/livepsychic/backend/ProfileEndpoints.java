/*
 * register maps each command name to a handler that reads the request fields, resolves the caller
 * with backend.user and changes the named JsonArrays in place through byId, pair and list. Most
 * writing handlers first check that the caller is a client and that the advisor exists, and report
 * success through message, which adds text to an ok answer whose data is null. Testimonials are
 * filtered by advisor and sorted, with ties broken by newest date and then higher id. They are
 * then sliced into pages of pageSize starting at page 1, so page 2 with size 10 covers indexes 10
 * to 19. giveBonus credits the user whose id equals the psychic id.
 */
package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.PURCHASE_TOKEN_PREFIX;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.money;
import static com.zalnorex.livepsychic.backend.Backend.number;
import static com.zalnorex.livepsychic.backend.Backend.pair;
import static com.zalnorex.livepsychic.backend.Backend.round;
import static com.zalnorex.livepsychic.backend.Backend.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the advisor profile (part of the backend replacement, stubs/backend): favourites,
 * blocks, testimonials (read, sorted and paged; written), the bonus a client gives an advisor, the
 * amounts offered for bonuses and rates, an advisor's services to buy and their purchase, and a
 * client's refund request. checkIsFavourite and blockedAdvisorStatus answer a logged-out visitor
 * (no access token) with neither.
 *
 * State kept:
 * - "favourites" ({"userId", "psychicId"}); the advisor's "favouriteCount" in "psychics" follows.
 * - "blocks" ({"userId", "psychicId"}): the client has blocked the advisor.
 * - "testimonials" ({"id", "psychicId", "userId", "name", "rating" 1-5, "text", "date"
 *   yyyy-MM-dd HH:mm, "helpful": how many readers found it helpful}); a new one updates the
 *   advisor's "ratingCount" and "averageRating".
 * - "bonuses" ({"id", "userId", "psychicId", "amount", "date"}): moved from the client's balance
 *   to the advisor's ("users"[].balance).
 * - "messageCosts" ({"cost"}): the amounts offered, in order.
 * - "servicePurchases" ({"id", "userId", "psychicId", "serviceId", "sku", "price", "purchaseToken",
 *   "date"}) of the services in "services" ({"id", "psychicId", "title", "description", "price",
 *   "sku"}); a purchase is granted only with a store purchase token for the service's sku, once.
 * - "refundRequests" (as ToolsEndpoints reads them): a client's request, for the advisor's
 *   message cost, pending until the advisor handles it.
 */
final class ProfileEndpoints {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    private static final int MAX_TESTIMONIAL_LENGTH = 1000;

    private ProfileEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("addFavorite", fields -> addFavorite(backend, fields));
        backend.register("removeFavorite", fields -> removeFavorite(backend, fields));
        backend.register("checkIsFavourite", fields -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("favourite", paired(backend, fields, "favourites"));
            return Backend.ok(data);
        });
        backend.register("blockedAdvisorStatus", fields -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("blocked", paired(backend, fields, "blocks"));
            return Backend.ok(data);
        });
        backend.register("blockAdvisor", fields -> block(backend, fields, true));
        backend.register("unblockAdvisor", fields -> block(backend, fields, false));
        backend.register("getTestimonials", fields -> testimonials(backend, fields));
        backend.register("writeTestimonial", fields -> writeTestimonial(backend, fields));
        backend.register("giveBonus", fields -> giveBonus(backend, fields));
        backend.register("getMessageCost", fields -> Backend.ok(backend.list("messageCosts")));
        backend.register("getPsychicServices", fields -> services(backend, fields));
        backend.register("buyService", fields -> buyService(backend, fields));
        backend.register("requestRefund", fields -> requestRefund(backend, fields));
    }

    // ---- Favourites and blocks ----

    /**
     * Whether the session's user has the advisor in the named array; false without an access token
     * (the profile asks for logged-out visitors too). A token that is sent must belong to a session.
     */
    private static boolean paired(Backend backend, Map<String, String> fields, String name) {
        String token = fields.get("accessToken");
        if (token == null || token.isEmpty()) {
            return false;
        }
        int userId = backend.user(fields).get("id").getAsInt();
        return pair(backend, name, userId, Backend.integer(fields, "psychicId")) != null;
    }

    private static Map<String, Object> addFavorite(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (!isClient(client)) {
            return Backend.error("Only clients can add favourites.");
        }
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        int userId = client.get("id").getAsInt();
        int psychicId = psychic.get("id").getAsInt();
        if (pair(backend, "favourites", userId, psychicId) != null) {
            return message(null, string(psychic, "name") + " is already in your favourites.");
        }
        backend.list("favourites").add(newPair(userId, psychicId));
        psychic.addProperty("favouriteCount", integer(psychic, "favouriteCount") + 1);
        return message(null, string(psychic, "name") + " has been added to your favourites.");
    }

    private static Map<String, Object> removeFavorite(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        JsonObject favourite = pair(backend, "favourites", client.get("id").getAsInt(), psychic.get("id").getAsInt());
        if (favourite == null) {
            return Backend.error(string(psychic, "name") + " is not in your favourites.");
        }
        backend.list("favourites").remove(favourite);
        psychic.addProperty("favouriteCount", Math.max(0, integer(psychic, "favouriteCount") - 1));
        return message(null, string(psychic, "name") + " has been removed from your favourites.");
    }

    private static Map<String, Object> block(Backend backend, Map<String, String> fields, boolean block) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (!isClient(client)) {
            return Backend.error("Only clients can block advisors.");
        }
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        int userId = client.get("id").getAsInt();
        int psychicId = psychic.get("id").getAsInt();
        JsonObject existing = pair(backend, "blocks", userId, psychicId);
        String name = string(psychic, "name");
        if (block) {
            if (existing != null) {
                return Backend.error(name + " is already blocked.");
            }
            backend.list("blocks").add(newPair(userId, psychicId));
            return message(null, name + " has been blocked. You can unblock them from their profile.");
        }
        if (existing == null) {
            return Backend.error(name + " is not blocked.");
        }
        backend.list("blocks").remove(existing);
        return message(null, name + " has been unblocked.");
    }

    // ---- Testimonials ----

    /** An advisor's testimonials in the requested order, paged; anyone may read them. */
    private static Map<String, Object> testimonials(Backend backend, Map<String, String> fields) {
        String token = fields.get("accessToken");
        if (token != null && !token.isEmpty()) {
            // A token that is sent must belong to a session.
            backend.user(fields);
        }
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        Comparator<JsonObject> recent = Comparator.comparing((JsonObject t) -> string(t, "date"))
                .thenComparingInt(t -> integer(t, "id")).reversed();
        Comparator<JsonObject> order;
        String sort = fields.getOrDefault("order", "-most-recent");
        switch (sort) {
            case "-most-recent":
                order = recent;
                break;
            case "-rating":
                order = Comparator.<JsonObject>comparingDouble(t -> -number(t, "rating")).thenComparing(recent);
                break;
            case "rating":
                order = Comparator.<JsonObject>comparingDouble(t -> number(t, "rating")).thenComparing(recent);
                break;
            case "helpful":
                order = Comparator.<JsonObject>comparingInt(t -> -integer(t, "helpful")).thenComparing(recent);
                break;
            case "unhelpful":
                order = Comparator.<JsonObject>comparingInt(t -> integer(t, "helpful")).thenComparing(recent);
                break;
            default:
                return Backend.error("Unknown order " + sort);
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : backend.list("testimonials")) {
            JsonObject testimonial = element.getAsJsonObject();
            if (integer(testimonial, "psychicId") == psychic.get("id").getAsInt()) {
                matching.add(testimonial);
            }
        }
        matching.sort(order);
        int pageSize = Backend.integer(fields, "pageSize");
        if (pageSize <= 0) {
            return Backend.error("Invalid page size");
        }
        int page = Math.max(1, Backend.integer(fields, "page"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(matching.size(), page * pageSize); i++) {
            items.add(matching.get(i).deepCopy());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        data.put("currentPage", page);
        data.put("pageCount", Math.max(1, (matching.size() + pageSize - 1) / pageSize));
        data.put("totalCount", matching.size());
        return Backend.ok(data);
    }

    private static Map<String, Object> writeTestimonial(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (!isClient(client)) {
            return Backend.error("Only clients can write testimonials.");
        }
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        if ("Inactive".equals(string(psychic, "status"))) {
            return Backend.error(string(psychic, "name") + " is not taking testimonials at the moment.");
        }
        int rating = Backend.integer(fields, "rating");
        if (rating < 1 || rating > 5) {
            return Backend.error("Please choose a rating from 1 to 5 stars.");
        }
        String text = fields.getOrDefault("text", "").trim();
        if (text.isEmpty()) {
            return Backend.error("Please write your testimonial.");
        }
        if (text.length() > MAX_TESTIMONIAL_LENGTH) {
            return Backend.error("A testimonial can have at most " + MAX_TESTIMONIAL_LENGTH + " characters.");
        }
        JsonObject testimonial = new JsonObject();
        testimonial.addProperty("id", backend.nextId("testimonials"));
        testimonial.addProperty("psychicId", psychic.get("id").getAsInt());
        testimonial.addProperty("userId", client.get("id").getAsInt());
        testimonial.addProperty("name", string(client, "name"));
        testimonial.addProperty("rating", rating);
        testimonial.addProperty("text", text);
        testimonial.addProperty("date", LocalDateTime.now().format(MINUTE));
        testimonial.addProperty("helpful", 0);
        backend.list("testimonials").add(testimonial);

        int count = integer(psychic, "ratingCount");
        double average = (number(psychic, "averageRating") * count + rating) / (count + 1);
        psychic.addProperty("ratingCount", count + 1);
        psychic.addProperty("averageRating", Math.round(average * 100) / 100.0);
        return message(null, "Thank you! Your testimonial for " + string(psychic, "name") + " has been published.");
    }

    // ---- Bonus ----

    /** Moves the amount from the client's balance to the advisor's. */
    private static Map<String, Object> giveBonus(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (!isClient(client)) {
            return Backend.error("Only clients can give a bonus.");
        }
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        double amount;
        try {
            amount = Double.parseDouble(fields.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            return Backend.error("Please choose a bonus amount.");
        }
        if (number(client, "balance") < amount) {
            return Backend.error("Your balance is too low to give a bonus of " + money(amount) + ". Please buy credit.");
        }
        JsonObject advisor = backend.byId("users", psychic.get("id").getAsInt());
        if (advisor == null) {
            return Backend.error("The advisor's account no longer exists.");
        }
        client.addProperty("balance", round(number(client, "balance") - amount));
        advisor.addProperty("balance", round(number(advisor, "balance") + amount));
        JsonObject bonus = new JsonObject();
        bonus.addProperty("id", backend.nextId("bonuses"));
        bonus.addProperty("userId", client.get("id").getAsInt());
        bonus.addProperty("psychicId", psychic.get("id").getAsInt());
        bonus.addProperty("amount", amount);
        bonus.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("bonuses").add(bonus);
        return message(null, "Thank you! Your bonus of " + money(amount) + " has been sent to " + string(psychic, "name") + ".");
    }

    // ---- Services ----

    /** The advisor's services with the store's product ids, by id. */
    private static Map<String, Object> services(Backend backend, Map<String, String> fields) {
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        List<JsonObject> services = new ArrayList<>();
        for (JsonElement element : backend.list("services")) {
            JsonObject service = element.getAsJsonObject();
            if (integer(service, "psychicId") == psychic.get("id").getAsInt()) {
                JsonObject item = service.deepCopy();
                item.addProperty("psychicName", string(psychic, "name"));
                services.add(item);
            }
        }
        services.sort(Comparator.comparingInt(s -> integer(s, "id")));
        return Backend.ok(services);
    }

    /** Grants the service of the sku to the client once the store's purchase token checks out. */
    private static Map<String, Object> buyService(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        if (!isClient(client)) {
            return Backend.error("Only clients can buy services.");
        }
        String sku = fields.getOrDefault("sku", "");
        JsonObject service = null;
        for (JsonElement element : backend.list("services")) {
            if (sku.equals(string(element.getAsJsonObject(), "sku"))) {
                service = element.getAsJsonObject();
            }
        }
        if (service == null || sku.isEmpty()) {
            return Backend.error("Unknown service");
        }
        String token = fields.getOrDefault("purchaseToken", "");
        if (!token.startsWith(PURCHASE_TOKEN_PREFIX + sku + "-")) {
            return Backend.error("The purchase could not be verified.");
        }
        for (JsonElement element : backend.list("servicePurchases")) {
            if (token.equals(string(element.getAsJsonObject(), "purchaseToken"))) {
                return Backend.error("This purchase has already been used.");
            }
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", backend.nextId("servicePurchases"));
        purchase.addProperty("userId", client.get("id").getAsInt());
        purchase.addProperty("psychicId", integer(service, "psychicId"));
        purchase.addProperty("serviceId", integer(service, "id"));
        purchase.addProperty("sku", sku);
        purchase.addProperty("price", number(service, "price"));
        purchase.addProperty("purchaseToken", token);
        purchase.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("servicePurchases").add(purchase);
        JsonObject psychic = backend.byId("psychics", integer(service, "psychicId"));
        String name = psychic == null ? "Your advisor" : string(psychic, "name");
        return message(null, "Thank you! " + name + " will deliver \"" + string(service, "title") + "\" soon.");
    }

    // ---- Refund request ----

    private static Map<String, Object> requestRefund(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        JsonObject psychic = backend.byId("psychics", Backend.integer(fields, "psychicId"));
        if (!isClient(client)) {
            return Backend.error("Only clients can request a refund.");
        }
        if (psychic == null) {
            return Backend.error("Advisor not found");
        }
        String reason = fields.getOrDefault("reason", "").trim();
        if (reason.isEmpty()) {
            return Backend.error("Please give a reason.");
        }
        int clientId = client.get("id").getAsInt();
        int psychicId = psychic.get("id").getAsInt();
        for (JsonElement element : backend.list("refundRequests")) {
            JsonObject request = element.getAsJsonObject();
            if (integer(request, "clientId") == clientId && integer(request, "psychicId") == psychicId
                    && "pending".equals(string(request, "status"))) {
                return Backend.error("Your refund request to " + string(psychic, "name") + " is still open.");
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("id", backend.nextId("refundRequests"));
        request.addProperty("psychicId", psychicId);
        request.addProperty("clientId", clientId);
        request.addProperty("amount", number(psychic, "messageCost"));
        request.addProperty("reason", reason);
        request.addProperty("date", LocalDateTime.now().format(MINUTE));
        request.addProperty("status", "pending");
        backend.list("refundRequests").add(request);
        return message(null, "Your refund request has been sent to " + string(psychic, "name") + ".");
    }

    // ---- Helpers ----

    private static boolean isClient(JsonObject user) {
        return "user".equals(string(user, "type"));
    }

    private static JsonObject newPair(int userId, int psychicId) {
        JsonObject pair = new JsonObject();
        pair.addProperty("userId", userId);
        pair.addProperty("psychicId", psychicId);
        return pair;
    }

    private static Map<String, Object> message(Object data, String message) {
        Map<String, Object> answer = Backend.ok(data);
        answer.put("message", message);
        return answer;
    }
}
