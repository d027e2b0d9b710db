package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.bool;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.number;
import static com.zalnorex.livepsychic.backend.Backend.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the advisors list (part of the backend replacement, stubs/backend): the advisors
 * from "psychics", sorted, filtered and paged; the specializations; the advisors' services; and
 * the free-credit banner for new customers.
 *
 * State read: "psychics", "users", "favourites" ({"userId", "psychicId"}, toggled by the profile's
 * endpoints), "advisorStats" ({"id" = advisor id, "averageResponseMinutes", "joinedAt" in Unix
 * seconds}), "specializations" ({"id", "title"}), "services" ({"id", "psychicId", "title",
 * "description", "price", "sku"}), "freeCreditSettings" (the offer) and "freeCreditClaims"
 * ({"id", "userId", "androidId"}: who has had the free credit already, per account and device).
 */
final class ListEndpoints {

    private ListEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("getPsychics", fields -> psychics(backend, fields));
        backend.register("getSpecializationList", fields -> Backend.ok(backend.list("specializations")));
        backend.register("getServices", fields -> services(backend, fields));
        backend.register("getFreeCreditSettings", fields -> freeCredit(backend, fields));
    }

    private static Map<String, Object> psychics(Backend backend, Map<String, String> fields) {
        String sort = fields.get("sort");
        Comparator<JsonObject> order = sortOrder(backend, sort == null || sort.isEmpty() ? "default" : sort);
        if (order == null) {
            return Backend.error("Unknown sort " + sort);
        }
        List<JsonObject> psychics = new ArrayList<>();
        for (JsonElement element : backend.list("psychics")) {
            psychics.add(element.getAsJsonObject());
        }

        if ("true".equals(fields.get("favourites"))) {
            // Favourites belong to the session's client; without a session there are none.
            String token = fields.get("accessToken");
            List<JsonObject> favourites = new ArrayList<>();
            if (token != null && !token.isEmpty()) {
                int userId = backend.user(fields).get("id").getAsInt();
                for (JsonObject psychic : psychics) {
                    if (isFavourite(backend, userId, psychic.get("id").getAsInt())) {
                        favourites.add(psychic);
                    }
                }
            }
            psychics = favourites;
        }

        String keyword = lower(fields.get("keyword"));
        String specialization = lower(fields.get("specialization"));
        boolean hideOffline = Backend.integer(fields, "hideOffline") == 1;
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject psychic : psychics) {
            if (hideOffline && !bool(psychic, "online")) {
                continue;
            }
            if (!keyword.isEmpty() && !lower(string(psychic, "name")).contains(keyword)) {
                continue;
            }
            if (!specialization.isEmpty() && !hasSpecialization(psychic, specialization)) {
                continue;
            }
            matching.add(psychic);
        }
        // Stable sorts: advisors the chosen order ranks alike keep the default order.
        matching.sort(sortOrder(backend, "default"));
        matching.sort(order);
        return page(matching, fields);
    }

    /** The order a sort code of the list's filter menu asks for; null for an unknown code. */
    private static Comparator<JsonObject> sortOrder(Backend backend, String sort) {
        switch (sort) {
            case "default":
                // Available advisors first, then by rank, then as listed.
                return Comparator.<JsonObject>comparingInt(p -> availability(string(p, "status")))
                        .thenComparingInt(ListEndpoints::rankNumber);
            case "most_popular":
                return Comparator.<JsonObject>comparingInt(p -> -integer(p, "favouriteCount"));
            case "highest_rated":
                return Comparator.<JsonObject>comparingDouble(p -> -number(p, "averageRating"))
                        .thenComparingInt(p -> -integer(p, "ratingCount"));
            case "quickest_response_time":
                return Comparator.comparingDouble(p -> stat(backend, p, "averageResponseMinutes", Double.MAX_VALUE));
            case "newest":
                return Comparator.comparingDouble(p -> -stat(backend, p, "joinedAt", 0));
            case "top_ranked":
                return Comparator.comparingInt(ListEndpoints::rankNumber);
            case "total_readings":
                return Comparator.comparingLong(p -> -readings(p));
            case "life_coach":
                return Comparator.comparingInt(p -> bool(p, "lifeCoach") ? 0 : 1);
            case "chat_online":
                return Comparator.comparingInt(p -> "Online".equals(string(p, "status")) && !bool(p, "chatDisabled") ? 0 : 1);
            case "phone_online":
                return Comparator.comparingInt(p -> channelOnline(p, "phoneStatus", "phoneDisabled") ? 0 : 1);
            case "video_online":
                return Comparator.comparingInt(p -> channelOnline(p, "videoStatus", "videoDisabled") ? 0 : 1);
            case "live_chat_online":
                return Comparator.comparingInt(p -> channelOnline(p, "liveChatStatus", "liveChatDisabled") ? 0 : 1);
            case "chat_phone_online":
                // Both online first, then either one, then neither.
                return Comparator.comparingInt(p -> ("Online".equals(string(p, "status")) && !bool(p, "chatDisabled") ? 0 : 1)
                        + (channelOnline(p, "phoneStatus", "phoneDisabled") ? 0 : 1));
            case "chat_price":
                return price("messageCost", "chatDisabled");
            case "call_price":
                return price("callCost", "phoneDisabled");
            case "video_price":
                return price("videoCallCost", "videoDisabled");
            case "live_chat_price":
                return price("liveChatCost", "liveChatDisabled");
            default:
                return null;
        }
    }

    /** Cheapest first; advisors with the channel disabled last. */
    private static Comparator<JsonObject> price(String cost, String disabled) {
        return Comparator.<JsonObject>comparingInt(p -> bool(p, disabled) ? 1 : 0)
                .thenComparingDouble(p -> number(p, cost));
    }

    private static boolean channelOnline(JsonObject psychic, String status, String disabled) {
        return "Online".equals(string(psychic, status)) && !bool(psychic, disabled);
    }

    private static int availability(String status) {
        if ("Online".equals(status)) {
            return 0;
        }
        if ("Busy".equals(status)) {
            return 1;
        }
        if ("Away".equals(status)) {
            return 2;
        }
        return "Inactive".equals(status) ? 4 : 3;
    }

    /** The advisor's rank; advisors without one rank after all others. */
    private static int rankNumber(JsonObject psychic) {
        try {
            return Integer.parseInt(string(psychic, "rank").trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static long readings(JsonObject psychic) {
        try {
            return Long.parseLong(string(psychic, "totalReadings").replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double stat(Backend backend, JsonObject psychic, String name, double missing) {
        JsonObject stats = backend.byId("advisorStats", psychic.get("id").getAsInt());
        return stats == null || !stats.has(name) ? missing : stats.get(name).getAsDouble();
    }

    private static boolean hasSpecialization(JsonObject psychic, String specialization) {
        if (psychic.has("specializations") && psychic.get("specializations").isJsonArray()) {
            for (JsonElement element : psychic.getAsJsonArray("specializations")) {
                if (lower(element.getAsString()).equals(specialization)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFavourite(Backend backend, int userId, int psychicId) {
        for (JsonElement element : backend.list("favourites")) {
            JsonObject favourite = element.getAsJsonObject();
            if (favourite.get("userId").getAsInt() == userId && favourite.get("psychicId").getAsInt() == psychicId) {
                return true;
            }
        }
        return false;
    }

    /** Services whose title, description or advisor's name holds the query, by id. */
    private static Map<String, Object> services(Backend backend, Map<String, String> fields) {
        String query = lower(fields.get("query"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : backend.list("services")) {
            JsonObject service = element.getAsJsonObject();
            JsonObject psychic = backend.byId("psychics", service.get("psychicId").getAsInt());
            if (psychic == null) {
                continue;
            }
            String name = string(psychic, "name");
            if (query.isEmpty() || lower(string(service, "title")).contains(query)
                    || lower(string(service, "description")).contains(query) || lower(name).contains(query)) {
                JsonObject item = service.deepCopy();
                item.addProperty("psychicName", name);
                item.addProperty("avatarImage", string(psychic, "avatarImage"));
                matching.add(item);
            }
        }
        matching.sort(Comparator.comparingInt(s -> s.get("id").getAsInt()));
        return page(matching, fields);
    }

    /**
     * The offer as this client and device see it: the banner shows while the offer runs, to
     * clients and visitors only, unless the account or the device has had the free credit.
     */
    private static Map<String, Object> freeCredit(Backend backend, Map<String, String> fields) {
        if (!backend.state.has("freeCreditSettings")) {
            return Backend.error("No free-credit offer");
        }
        JsonObject settings = backend.state.getAsJsonObject("freeCreditSettings").deepCopy();
        boolean enabled = bool(settings, "bannerEnabled");
        String token = fields.get("accessToken");
        Integer userId = null;
        if (token != null && !token.isEmpty()) {
            JsonObject user = backend.user(fields);
            userId = user.get("id").getAsInt();
            if (!"user".equals(string(user, "type"))) {
                enabled = false;
            }
        }
        String androidId = fields.get("androidId");
        for (JsonElement element : backend.list("freeCreditClaims")) {
            JsonObject claim = element.getAsJsonObject();
            if (userId != null && claim.has("userId") && claim.get("userId").getAsInt() == userId) {
                enabled = false;
            }
            if (androidId != null && !androidId.isEmpty() && androidId.equals(string(claim, "androidId"))) {
                enabled = false;
            }
        }
        settings.addProperty("bannerEnabled", enabled);
        return Backend.ok(settings);
    }

    /** The page the request asks for ("page" from 1, "pageSize") with the list's page count. */
    private static Map<String, Object> page(List<JsonObject> all, Map<String, String> fields) {
        int pageSize = Backend.integer(fields, "pageSize");
        if (pageSize <= 0) {
            return Backend.error("Invalid page size");
        }
        int page = Math.max(1, Backend.integer(fields, "page"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(all.size(), page * pageSize); i++) {
            items.add(all.get(i));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        data.put("currentPage", page);
        data.put("pageCount", Math.max(1, (all.size() + pageSize - 1) / pageSize));
        data.put("totalCount", all.size());
        return Backend.ok(data);
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.US);
    }
}
