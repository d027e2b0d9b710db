package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.advisor;
import static com.zalnorex.livepsychic.backend.Backend.bool;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.money;
import static com.zalnorex.livepsychic.backend.Backend.number;
import static com.zalnorex.livepsychic.backend.Backend.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the advisor tools (part of the backend replacement, stubs/backend): an advisor's
 * rates and their change, rank availability and reservation, refund requests, service testimonials
 * and status schedules. Every one of them needs a session.
 *
 * State kept:
 * - "rates" ({"id" = advisor id, "chatRate", "callRate", "videoRate", "liveChatRate": the advisor's
 *   share in percent; "allowChangeCost", "allowPhoneRateChange", "allowVideoRateChange",
 *   "allowLiveChatRateChange"}); the costs themselves and the disabled channels are the advisor's
 *   in "psychics", where changeCost writes the new costs that clients then see and pay.
 * - "rankReservations" ({"id", "psychicId", "rank", "date" yyyy-MM-dd}); a seeded element may give
 *   "daysFromToday" instead of "date".
 * - "refundRequests" ({"id", "psychicId", "clientId", "messageId", "message", "amount", "reason",
 *   "date", "status": "pending", "refunded" or "rejected", "rejectReason"}).
 * - "serviceTestimonials" ({"id", "psychicId", "clientId", "serviceId", "rating", "text", "date",
 *   "status": "pending", "approved" or "rejected"}); the writer's name comes from "users".
 * - "statusSchedules" ({"id", "psychicId", "timezone", "details", "frequency", "startTime",
 *   "endTime" HH:mm, "message", "liveChat", "phone", "video", "status": 1 or 0}), with the choices
 *   in "scheduleTimezones" ({"id", "timezone", "name"}) and "scheduleFrequencies" ({"id", "name"}).
 */
final class ToolsEndpoints {

    static final int RANKS = 5;
    static final String MODERATION_INFO = "Clients' testimonials on your services wait here until you"
            + " moderate them. Approve a testimonial to publish it with the service; a rejected one is"
            + " never shown. Testimonials are approved or rejected whole: their text can't be edited.";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    private ToolsEndpoints() {
    }

    static void register(Backend backend) {
        datesFromToday(backend);

        register(backend, "getPsychicRates", fields -> Backend.ok(rates(backend, advisor(backend, fields))));
        register(backend, "changeCost", fields -> changeCost(backend, fields));

        register(backend, "nextAvailability", fields -> nextAvailability(backend, fields));
        register(backend, "reserve", fields -> reserve(backend, fields));

        register(backend, "getOperatorRequests", fields -> refundRequests(backend, fields, true));
        register(backend, "getOperatorRefunds", fields -> refundRequests(backend, fields, false));
        register(backend, "rejectRequestRefund", fields -> rejectRefund(backend, fields));

        register(backend, "getMyServiceTestimonials", fields -> testimonials(backend, fields, false));
        register(backend, "getPsychicMyServiceTestimonials", fields -> testimonials(backend, fields, true));
        register(backend, "deleteServiceTestimonial", fields -> moderate(backend, fields, "delete"));
        register(backend, "rejectServiceTestimonial", fields -> moderate(backend, fields, "reject"));
        register(backend, "approveServiceTestimonial", fields -> moderate(backend, fields, "approve"));

        register(backend, "getScheduleOptions", fields -> scheduleOptions(backend, fields));
        register(backend, "createStatusSchedule", fields -> saveSchedule(backend, fields, false));
        register(backend, "updateStatusSchedule", fields -> saveSchedule(backend, fields, true));
        register(backend, "deleteStatusSchedule", fields -> {
            JsonObject advisor = advisor(backend, fields);
            JsonObject schedule = ownSchedule(backend, advisor, fields);
            if (schedule == null) {
                return Backend.error("Schedule not found.");
            }
            backend.list("statusSchedules").remove(schedule);
            return message(null, "Schedule deleted.");
        });
    }

    // ---- Rates ----

    /** The advisor's rates as PsychicRate reads them, from "psychics" and "rates". */
    static Map<String, Object> rates(Backend backend, JsonObject advisor) {
        int id = advisor.get("id").getAsInt();
        JsonObject psychic = backend.byId("psychics", id);
        JsonObject share = rateSettings(backend, id);
        Map<String, Object> rate = new LinkedHashMap<>();
        String[][] channels = {
                {"messageCost", "chatRate", "ratePerMessage", "earningsPerMessage"},
                {"callCost", "callRate", "ratePerMinute", "earningsPerMinute"},
                {"videoCallCost", "videoRate", "videoRatePerMinute", "videoEarningsPerMinute"},
                {"liveChatCost", "liveChatRate", "liveChatRatePerMinute", "liveChatEarningsPerMinute"}};
        for (String[] channel : channels) {
            double cost = number(psychic, channel[0]);
            int percent = integer(share, channel[1]);
            rate.put(channel[2], money(cost));
            rate.put(channel[3], money(cost * percent / 100.0));
            rate.put(channel[1], percent);
        }
        for (String disabled : new String[]{"chatDisabled", "phoneDisabled", "videoDisabled", "liveChatDisabled"}) {
            rate.put(disabled, bool(psychic, disabled));
        }
        for (String allow : new String[]{"allowChangeCost", "allowPhoneRateChange", "allowVideoRateChange",
                "allowLiveChatRateChange"}) {
            rate.put(allow, bool(share, allow));
        }
        return rate;
    }

    /**
     * Sets each channel's cost that is not 0 (0: left as it is) as the advisor's new cost; the old
     * one becomes its last cost. A channel must be enabled, its change allowed, and the cost one of
     * those offered.
     */
    private static Map<String, Object> changeCost(Backend backend, Map<String, String> fields) {
        JsonObject advisor = advisor(backend, fields);
        int id = advisor.get("id").getAsInt();
        JsonObject psychic = backend.byId("psychics", id);
        JsonObject share = rateSettings(backend, id);
        String[][] channels = {
                {"messageCost", "lastMessageCost", "chatDisabled", "allowChangeCost", "Chat"},
                {"callCost", "lastCallCost", "phoneDisabled", "allowPhoneRateChange", "Phone"},
                {"videoCallCost", "lastVideoCallCost", "videoDisabled", "allowVideoRateChange", "Video"},
                {"liveChatCost", "lastLiveChatCost", "liveChatDisabled", "allowLiveChatRateChange", "Live chat"}};
        List<Double> offered = offeredCosts(backend);
        boolean picked = false;
        for (String[] channel : channels) {
            double cost = decimal(fields, channel[0]);
            if (cost == 0) {
                continue;
            }
            picked = true;
            if (bool(psychic, channel[2])) {
                return Backend.error(channel[4] + " is disabled for your account.");
            }
            if (!bool(share, channel[3])) {
                return Backend.error(channel[4] + " rate can't be changed.");
            }
            if (cost < 0 || (offered.isEmpty() ? cost > 100 : !offered.contains(cost))) {
                return Backend.error(money(cost) + " is not an offered rate.");
            }
        }
        if (!picked) {
            return Backend.error("Pick a new rate first.");
        }
        for (String[] channel : channels) {
            double cost = decimal(fields, channel[0]);
            if (cost != 0 && cost != number(psychic, channel[0])) {
                psychic.addProperty(channel[1], number(psychic, channel[0]));
                psychic.addProperty(channel[0], cost);
            }
        }
        return message(rates(backend, advisor), "Your rates have been updated.");
    }

    /** The costs getMessageCost offers ("messageCosts", each with a "cost"); empty when none are kept. */
    private static List<Double> offeredCosts(Backend backend) {
        List<Double> costs = new ArrayList<>();
        if (backend.state.has("messageCosts")) {
            for (JsonElement element : backend.list("messageCosts")) {
                JsonElement cost = element.isJsonObject() ? element.getAsJsonObject().get("cost") : element;
                if (cost != null && cost.isJsonPrimitive()) {
                    costs.add(cost.getAsDouble());
                }
            }
        }
        return costs;
    }

    /** The advisor's element of "rates"; one with half shares and no change allowed when absent. */
    private static JsonObject rateSettings(Backend backend, int id) {
        JsonObject share = backend.byId("rates", id);
        if (share == null) {
            share = new JsonObject();
            share.addProperty("id", id);
            for (String rate : new String[]{"chatRate", "callRate", "videoRate", "liveChatRate"}) {
                share.addProperty(rate, 50);
            }
            backend.list("rates").add(share);
        }
        return share;
    }

    // ---- Rank reservation ----

    /** The first day from tomorrow on when the rank is free and the advisor holds no rank. */
    private static Map<String, Object> nextAvailability(Backend backend, Map<String, String> fields) {
        JsonObject advisor = advisor(backend, fields);
        int rank = Backend.integer(fields, "rank");
        if (rank < 1 || rank > RANKS) {
            return Backend.error("Unknown rank " + rank + ".");
        }
        LocalDate day = LocalDate.now().plusDays(1);
        while (reservationRefusal(backend, advisor.get("id").getAsInt(), rank, day) != null) {
            day = day.plusDays(1);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("date", day.format(DAY));
        data.put("confirmMessage", "Do you want to reserve <b>Rank #" + rank + "</b> on <b>" + day.format(DAY)
                + "</b>?");
        return Backend.ok(data);
    }

    private static Map<String, Object> reserve(Backend backend, Map<String, String> fields) {
        JsonObject advisor = advisor(backend, fields);
        int id = advisor.get("id").getAsInt();
        int rank = Backend.integer(fields, "rank");
        if (rank < 1 || rank > RANKS) {
            return Backend.error("Unknown rank " + rank + ".");
        }
        LocalDate day;
        try {
            day = LocalDate.parse(fields.getOrDefault("date", ""), DAY);
        } catch (DateTimeParseException e) {
            return Backend.error("Invalid date.");
        }
        String refusal = reservationRefusal(backend, id, rank, day);
        if (refusal != null) {
            return Backend.error(refusal);
        }
        JsonObject reservation = new JsonObject();
        reservation.addProperty("id", backend.nextId("rankReservations"));
        reservation.addProperty("psychicId", id);
        reservation.addProperty("rank", rank);
        reservation.addProperty("date", day.format(DAY));
        backend.list("rankReservations").add(reservation);
        return message(null, "Rank #" + rank + " is reserved for you on " + day.format(DAY) + ".");
    }

    /** Why the advisor can't have the rank on the day, or null when it can. */
    private static String reservationRefusal(Backend backend, int psychicId, int rank, LocalDate day) {
        if (!day.isAfter(LocalDate.now())) {
            return "Ranks can be reserved from tomorrow on.";
        }
        for (JsonElement element : backend.list("rankReservations")) {
            JsonObject reservation = element.getAsJsonObject();
            if (!day.format(DAY).equals(text(reservation, "date"))) {
                continue;
            }
            if (integer(reservation, "psychicId") == psychicId) {
                return "You already hold Rank #" + integer(reservation, "rank") + " on " + day.format(DAY) + ".";
            }
            if (integer(reservation, "rank") == rank) {
                return "Rank #" + rank + " is already reserved on " + day.format(DAY) + ".";
            }
        }
        return null;
    }

    /** Seeded reservations may name a day relative to the server's start. */
    private static void datesFromToday(Backend backend) {
        for (JsonElement element : backend.list("rankReservations")) {
            JsonObject reservation = element.getAsJsonObject();
            if (reservation.has("daysFromToday")) {
                reservation.addProperty("date", LocalDate.now()
                        .plusDays(integer(reservation, "daysFromToday")).format(DAY));
                reservation.remove("daysFromToday");
            }
        }
    }

    // ---- Refund requests ----

    /** The advisor's open requests (pending) or handled ones, newest first, paged. */
    private static Map<String, Object> refundRequests(Backend backend, Map<String, String> fields, boolean open) {
        int id = advisor(backend, fields).get("id").getAsInt();
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : backend.list("refundRequests")) {
            JsonObject request = element.getAsJsonObject();
            if (integer(request, "psychicId") == id && "pending".equals(text(request, "status")) == open) {
                matching.add(request);
            }
        }
        matching.sort(Comparator.comparing((JsonObject r) -> text(r, "date"), Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(r -> -integer(r, "id")));
        List<Object> items = new ArrayList<>();
        for (JsonObject request : matching) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", integer(request, "id"));
            item.put("clientName", userName(backend, integer(request, "clientId")));
            item.put("message", requestMessage(backend, request));
            item.put("amount", number(request, "amount"));
            item.put("reason", text(request, "reason"));
            item.put("status", text(request, "status"));
            item.put("rejectReason", text(request, "rejectReason"));
            item.put("date", text(request, "date"));
            items.add(item);
        }
        return page(items, fields, null);
    }

    private static Map<String, Object> rejectRefund(Backend backend, Map<String, String> fields) {
        JsonObject request = pendingRequest(backend, fields);
        if (request == null) {
            return Backend.error("This refund request is not open.");
        }
        String reason = fields.getOrDefault("reason", "").trim();
        if (reason.isEmpty()) {
            return Backend.error("Reason is required");
        }
        request.addProperty("status", "rejected");
        request.addProperty("rejectReason", reason);
        return message(null, "The refund request has been rejected.");
    }

    /** The session advisor's pending request named by "requestId", or null. */
    private static JsonObject pendingRequest(Backend backend, Map<String, String> fields) {
        int id = advisor(backend, fields).get("id").getAsInt();
        JsonObject request = backend.byId("refundRequests", Backend.integer(fields, "requestId"));
        if (request == null || integer(request, "psychicId") != id || !"pending".equals(text(request, "status"))) {
            return null;
        }
        return request;
    }

    /** The request's message text, or the text of the chat message it names. */
    private static String requestMessage(Backend backend, JsonObject request) {
        if (request.has("message")) {
            return text(request, "message");
        }
        if (backend.state.has("messages") && request.has("messageId")) {
            JsonObject message = backend.byId("messages", integer(request, "messageId"));
            if (message != null) {
                return message.has("message") ? text(message, "message") : text(message, "text");
            }
        }
        return null;
    }

    // ---- Service testimonials ----

    /**
     * A client's own service testimonials, or those on an advisor's services: approved (approved=1)
     * or pending (approved=0), matching the query, sorted and paged.
     */
    private static Map<String, Object> testimonials(Backend backend, Map<String, String> fields, boolean ofAdvisor) {
        JsonObject user = ofAdvisor ? advisor(backend, fields) : backend.user(fields);
        int id = user.get("id").getAsInt();
        String status = Backend.integer(fields, "approved") == 1 ? "approved" : "pending";
        String sort = fields.getOrDefault("sort", "-most-recent");
        Comparator<JsonObject> recent = Comparator.comparing((JsonObject t) -> text(t, "date"),
                Comparator.nullsLast(Comparator.reverseOrder())).thenComparing(t -> -integer(t, "id"));
        Comparator<JsonObject> order;
        if ("-most-recent".equals(sort)) {
            order = recent;
        } else if ("-rating".equals(sort)) {
            order = Comparator.comparing((JsonObject t) -> -number(t, "rating")).thenComparing(recent);
        } else if ("rating".equals(sort)) {
            order = Comparator.comparing((JsonObject t) -> number(t, "rating")).thenComparing(recent);
        } else {
            return Backend.error("Unknown sort " + sort);
        }
        String query = fields.getOrDefault("query", "").trim().toLowerCase(Locale.US);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : backend.list("serviceTestimonials")) {
            JsonObject testimonial = element.getAsJsonObject();
            if (integer(testimonial, ofAdvisor ? "psychicId" : "clientId") != id
                    || !status.equals(text(testimonial, "status"))) {
                continue;
            }
            String searched = (userName(backend, integer(testimonial, "clientId")) + " " + text(testimonial, "text")
                    + " " + serviceTitle(backend, integer(testimonial, "serviceId"))).toLowerCase(Locale.US);
            if (query.isEmpty() || searched.contains(query)) {
                matching.add(testimonial);
            }
        }
        matching.sort(order);
        List<Object> items = new ArrayList<>();
        for (JsonObject testimonial : matching) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", integer(testimonial, "id"));
            item.put("name", userName(backend, integer(testimonial, "clientId")));
            item.put("rating", number(testimonial, "rating"));
            item.put("text", text(testimonial, "text"));
            item.put("date", text(testimonial, "date"));
            item.put("serviceTitle", serviceTitle(backend, integer(testimonial, "serviceId")));
            items.add(item);
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("totalCount", items.size());
        extra.put("moderationInfo", ofAdvisor ? MODERATION_INFO : null);
        return page(items, fields, extra);
    }

    /**
     * delete: the writer removes a testimonial of theirs; approve and reject: the advisor moderates
     * a pending testimonial on their services.
     */
    private static Map<String, Object> moderate(Backend backend, Map<String, String> fields, String action) {
        JsonObject user = backend.user(fields);
        int id = user.get("id").getAsInt();
        JsonObject testimonial = backend.byId("serviceTestimonials", Backend.integer(fields, "testimonialId"));
        if ("delete".equals(action)) {
            if (testimonial == null || integer(testimonial, "clientId") != id) {
                return Backend.error("Testimonial not found.");
            }
            backend.list("serviceTestimonials").remove(testimonial);
            return message(null, "Your testimonial has been deleted.");
        }
        if (!"operator".equals(text(user, "type"))) {
            return Backend.error("Only advisors moderate testimonials.");
        }
        if (testimonial == null || integer(testimonial, "psychicId") != id) {
            return Backend.error("Testimonial not found.");
        }
        if (!"pending".equals(text(testimonial, "status"))) {
            return Backend.error("This testimonial has been moderated already.");
        }
        boolean approve = "approve".equals(action);
        testimonial.addProperty("status", approve ? "approved" : "rejected");
        return message(null, approve ? "The testimonial has been approved." : "The testimonial has been rejected.");
    }

    // ---- Status schedules ----

    private static Map<String, Object> scheduleOptions(Backend backend, Map<String, String> fields) {
        JsonObject advisor = advisor(backend, fields);
        List<Object> timezones = new ArrayList<>();
        for (JsonElement element : backend.list("scheduleTimezones")) {
            Map<String, Object> timezone = new LinkedHashMap<>();
            timezone.put("timezone", text(element.getAsJsonObject(), "timezone"));
            timezone.put("name", text(element.getAsJsonObject(), "name"));
            timezones.add(timezone);
        }
        List<String> frequencies = new ArrayList<>();
        for (JsonElement element : backend.list("scheduleFrequencies")) {
            frequencies.add(text(element.getAsJsonObject(), "name"));
        }
        // The default is the timezone of the advisor's latest schedule, else the first one offered.
        String timezone = null;
        for (JsonElement element : backend.list("statusSchedules")) {
            if (integer(element.getAsJsonObject(), "psychicId") == advisor.get("id").getAsInt()) {
                timezone = text(element.getAsJsonObject(), "timezone");
            }
        }
        if (timezone == null && !timezones.isEmpty()) {
            timezone = text(backend.list("scheduleTimezones").get(0).getAsJsonObject(), "timezone");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("timezone", timezone);
        data.put("timezoneList", timezones);
        data.put("frequencyList", frequencies);
        return Backend.ok(data);
    }

    private static Map<String, Object> saveSchedule(Backend backend, Map<String, String> fields, boolean update) {
        JsonObject advisor = advisor(backend, fields);
        JsonObject schedule = null;
        if (update) {
            schedule = ownSchedule(backend, advisor, fields);
            if (schedule == null) {
                return Backend.error("Schedule not found.");
            }
        }
        String details = fields.getOrDefault("details", "").trim();
        String timezone = fields.getOrDefault("timezone", "");
        String frequency = fields.getOrDefault("frequency", "");
        if (details.isEmpty()) {
            return Backend.error("Details is required");
        }
        if (!offered(backend, "scheduleTimezones", "timezone", timezone)) {
            return Backend.error("Timezone is required");
        }
        if (!offered(backend, "scheduleFrequencies", "name", frequency)) {
            return Backend.error("Frequency is required");
        }
        LocalTime start;
        LocalTime end;
        try {
            start = LocalTime.parse(fields.getOrDefault("startTime", ""), TIME);
        } catch (DateTimeParseException e) {
            return Backend.error("Start Time is required");
        }
        try {
            end = LocalTime.parse(fields.getOrDefault("endTime", ""), TIME);
        } catch (DateTimeParseException e) {
            return Backend.error("End Time is required");
        }
        if (start.equals(end)) {
            return Backend.error("The end time must differ from the start time.");
        }
        String[] flags = {"message", "liveChat", "phone", "video", "status"};
        int channels = 0;
        for (String flag : flags) {
            String value = fields.get(flag);
            if (!"0".equals(value) && !"1".equals(value)) {
                return Backend.error("status".equals(flag) ? "Status is required" : "Invalid value of " + flag + ".");
            }
            if (!"status".equals(flag)) {
                channels += Integer.parseInt(value);
            }
        }
        if (channels == 0) {
            return Backend.error("Choose at least one channel.");
        }
        if (schedule == null) {
            schedule = new JsonObject();
            schedule.addProperty("id", backend.nextId("statusSchedules"));
            schedule.addProperty("psychicId", advisor.get("id").getAsInt());
            backend.list("statusSchedules").add(schedule);
        }
        schedule.addProperty("details", details);
        schedule.addProperty("timezone", timezone);
        schedule.addProperty("frequency", frequency);
        schedule.addProperty("startTime", start.format(TIME));
        schedule.addProperty("endTime", end.format(TIME));
        for (String flag : flags) {
            schedule.addProperty(flag, Integer.parseInt(fields.get(flag)));
        }
        return message(schedule, update ? "Schedule updated." : "Schedule created.");
    }

    /** The session advisor's schedule named by "scheduleId", or null. */
    private static JsonObject ownSchedule(Backend backend, JsonObject advisor, Map<String, String> fields) {
        JsonObject schedule = backend.byId("statusSchedules", Backend.integer(fields, "scheduleId"));
        return schedule == null || integer(schedule, "psychicId") != advisor.get("id").getAsInt() ? null : schedule;
    }

    private static boolean offered(Backend backend, String list, String field, String value) {
        for (JsonElement element : backend.list(list)) {
            if (value.equals(text(element.getAsJsonObject(), field))) {
                return true;
            }
        }
        return false;
    }

    // ---- Helpers ----

    /** A client asking for an advisor's tool (HTTP 403 from Backend.advisor) is answered with a refusal. */
    private static void register(Backend backend, String name, Backend.Endpoint endpoint) {
        backend.register(name, fields -> {
            try {
                return endpoint.handle(fields);
            } catch (Backend.HttpError e) {
                if (e.status != 403) {
                    throw e;
                }
                return Backend.error(e.getMessage());
            }
        });
    }

    /** The page the request asks for ("page" from 1, "pageSize"), its page count and any extra fields. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> fields, Map<String, Object> extra) {
        int pageSize = Backend.integer(fields, "pageSize");
        if (pageSize <= 0) {
            return Backend.error("Invalid page size");
        }
        int page = Math.max(1, Backend.integer(fields, "page"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * pageSize),
                Math.min(all.size(), page * pageSize))));
        data.put("currentPage", page);
        data.put("pageCount", Math.max(1, (all.size() + pageSize - 1) / pageSize));
        if (extra != null) {
            data.putAll(extra);
        }
        return Backend.ok(data);
    }

    private static Map<String, Object> message(Object data, String message) {
        Map<String, Object> answer = Backend.ok(data);
        answer.put("message", message);
        return answer;
    }

    private static String userName(Backend backend, int id) {
        JsonObject user = backend.byId("users", id);
        return user == null ? "" : text(user, "name");
    }

    private static String serviceTitle(Backend backend, int id) {
        JsonObject service = backend.byId("services", id);
        return service == null ? "" : text(service, "title");
    }

    private static double decimal(Map<String, String> fields, String name) {
        try {
            return Double.parseDouble(fields.getOrDefault(name, "0"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
