package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.advisor;
import static com.zalnorex.livepsychic.backend.Backend.bool;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.money;
import static com.zalnorex.livepsychic.backend.Backend.number;
import static com.zalnorex.livepsychic.backend.Backend.pair;
import static com.zalnorex.livepsychic.backend.Backend.round;
import static com.zalnorex.livepsychic.backend.Backend.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Endpoints of the conversations between clients and advisors (part of the backend replacement,
 * stubs/backend): the messages of a conversation, paged; a client's question, charged to their
 * balance; an advisor's answer, paid (it answers the oldest waiting question and earns the
 * advisor's share) or free; read marks; messages left; deleting (client) or refunding with a
 * reason (advisor) the last unanswered question; the refund reasons; the checks before a client or
 * advisor writes; the advisor's own status; a client's profile for an advisor; the stock photos
 * a client may send.
 *
 * State kept:
 * - "messages" ({"id", "senderId", "receiverId", "clientId", "psychicId", "kind": "question" or
 *   "answer", "type": "text", "emoji", "image" or "audio", "message" (the text, an emoji's code
 *   point, a caption), "attachment" (the URL of the photo, voice message or emoji animation, or
 *   ""), "status": a question is "unanswered", "answered", "deleted" (by the client) or "refunded"
 *   (by the advisor, with "refundReason"); an answer is "sent", "paid" (an answer: whether it
 *   answered a question, "questionId"), "cost" (what the client paid for a question),
 *   "earnings" (the advisor's share of it, credited when a paid answer answers it), "read" (by the
 *   receiver), "date" yyyy-MM-dd HH:mm:ss}). storeQuestion is the one place a question is stored
 *   and charged, for bulk messages as well.
 * - "psychics": changeStatus writes "chatStatus" ("online"/"offline"), "phoneStatus",
 *   "videoStatus", "liveChatStatus", "awayStatus" and with them "status" (Online, Away, Offline;
 *   Inactive stays) and "online", which clients see.
 * Read: "users" (balances; clients are "user", advisors "operator"), "psychics" ("messageCost",
 * "maxCharacters", "maximumRecordingDuration", "chatDisabled", "status"), "rates" ("chatRate": the
 * advisor's share in percent), "blocks" ({"userId", "psychicId"}: the client blocked the advisor),
 * "blockedClients" ({"userId", "psychicId"}: the advisor blocked the client), "verifications"
 * ({"userId", "phoneVerified", "emailVerified", "identityVerified", "addressVerified"}), a client's
 * "dateOfBirth", "gender", "country", "avatarImage" from the "users" element, else "clientProfiles"
 * ({"id", …}), "refundReasons" ({"id", "reason"}), "photoGallery" ({"id", "name", "color"}: the
 * stock photos, drawn as PNGs of that colour) and "animatedEmoji" ({"id", "code": code points in
 * hexadecimal as the app's EmojiChecker writes them, "color"}).
 */
final class ChatEndpoints {

    static final String QUESTION = "question";
    static final String ANSWER = "answer";
    static final String UNANSWERED = "unanswered";
    static final int MIN_CHARACTERS_IN_REPLY = 100;
    /** The advisor's share of a message's cost when "rates" has none for them, in percent. */
    static final int DEFAULT_CHAT_RATE = 50;
    static final int DEFAULT_RECORDING_DURATION = 60;

    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US);

    private ChatEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("getChatMessageList", fields -> messageList(backend, fields));
        backend.register("sendQuestion", fields -> sendQuestion(backend, fields));
        backend.register("sendAnswer", fields -> sendAnswer(backend, fields));
        backend.register("markAsRead", fields -> {
            int userId = backend.user(fields).get("id").getAsInt();
            int otherId = Backend.integer(fields, "userId");
            for (JsonElement element : backend.list("messages")) {
                JsonObject message = element.getAsJsonObject();
                if (integer(message, "senderId") == otherId && integer(message, "receiverId") == userId) {
                    message.addProperty("read", true);
                }
            }
            return Backend.ok(null);
        });
        backend.register("getMessagesLeft", fields -> {
            JsonObject advisor = advisor(backend, fields);
            Map<String, Object> left = new LinkedHashMap<>();
            left.put("messageLeft", waiting(backend, Backend.integer(fields, "clientId"), advisor.get("id").getAsInt()).size());
            left.put("minCharactersInReply", MIN_CHARACTERS_IN_REPLY);
            return Backend.ok(left);
        });
        backend.register("deleteMessage", fields -> deleteMessage(backend, fields));
        backend.register("getRefundReasonList", fields -> Backend.ok(backend.list("refundReasons")));
        backend.register("getPsychicStatus", fields -> Backend.ok(status(psychicOf(backend, advisor(backend, fields)))));
        backend.register("changeStatus", fields -> changeStatus(backend, fields));
        backend.register("getClientProfile", fields -> clientProfile(backend, fields));
        backend.register("checkConditionsForSendMessage", fields -> conditions(backend, fields));
        backend.register("getPhotoGallery", fields -> {
            backend.user(fields);
            List<Map<String, Object>> photos = new ArrayList<>();
            for (JsonElement element : backend.list("photoGallery")) {
                JsonObject photo = element.getAsJsonObject();
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", integer(photo, "id"));
                item.put("name", text(photo, "name"));
                item.put("thumbnailUrl", galleryUrl(backend, photo, true));
                photos.add(item);
            }
            return Backend.ok(photos);
        });
    }

    // ---- Storing and charging ----

    /**
     * Stores a client's question to an advisor and charges the advisor's message cost to the
     * client's balance. type is "text", "emoji" (message: the code point of an animated emoji),
     * "image" or "audio" (attachment: the URL of the upload); message may be a caption then.
     * Returns the stored message; throws IllegalArgumentException with the reason to show when the
     * question can't be sent (unknown or inactive advisor, blocked either way, empty or too long
     * text, missing file, low balance).
     */
    static JsonObject storeQuestion(Backend backend, JsonObject client, int psychicId, String type,
                                    String message, String attachment) {
        JsonObject psychic = backend.byId("psychics", psychicId);
        if (psychic == null) {
            throw new IllegalArgumentException("Advisor not found.");
        }
        String refusal = refusalToClient(backend, client, psychic);
        if (refusal != null) {
            throw new IllegalArgumentException(refusal);
        }
        message = message == null ? "" : message.trim();
        attachment = content(backend, type, message, attachment, integer(psychic, "maxCharacters"));
        double cost = number(psychic, "messageCost");
        double balance = number(client, "balance");
        if (balance < cost) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Your balance is too low to message %s (%s per message). Please buy credit.",
                    text(psychic, "name"), money(cost)));
        }
        client.addProperty("balance", round(balance - cost));
        int clientId = client.get("id").getAsInt();
        JsonObject question = message(backend, clientId, psychicId, clientId, psychicId, QUESTION, type, message, attachment);
        question.addProperty("status", UNANSWERED);
        question.addProperty("cost", cost);
        question.addProperty("earnings", round(cost * chatRate(backend, psychicId) / 100.0));
        backend.list("messages").add(question);
        return question;
    }

    private static Map<String, Object> sendQuestion(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        if (!"user".equals(text(client, "type"))) {
            return Backend.error("Only clients can ask questions.");
        }
        String type = fields.getOrDefault("type", "text");
        String attachment = fields.get("attachment");
        // A stock photo of the gallery is named by its id (and name) instead of being uploaded.
        if ("image".equals(type) && isEmpty(attachment) && !isEmpty(fields.get("imageId"))) {
            JsonObject photo = backend.byId("photoGallery", Backend.integer(fields, "imageId"));
            String name = fields.get("imageStyleKey");
            if (photo == null || (!isEmpty(name) && !name.equals(text(photo, "name")))) {
                return Backend.error("This photo is no longer in the gallery.");
            }
            attachment = galleryUrl(backend, photo, false);
        }
        try {
            JsonObject question = storeQuestion(backend, client, Backend.integer(fields, "psychicId"), type,
                    fields.get("message"), attachment);
            return Backend.ok(view(question));
        } catch (IllegalArgumentException e) {
            return Backend.error(e.getMessage());
        }
    }

    private static Map<String, Object> sendAnswer(Backend backend, Map<String, String> fields) {
        JsonObject advisor = advisor(backend, fields);
        int psychicId = advisor.get("id").getAsInt();
        JsonObject psychic = psychicOf(backend, advisor);
        JsonObject client = client(backend, Backend.integer(fields, "clientId"));
        if (client == null) {
            return Backend.error("Client not found.");
        }
        String refusal = refusalToAdvisor(backend, client, psychic);
        if (refusal != null) {
            return Backend.error(refusal);
        }
        boolean paid = !"free".equals(fields.get("answerType"));
        String type = fields.getOrDefault("type", "text");
        String message = fields.getOrDefault("message", "").trim();
        String attachment;
        try {
            attachment = content(backend, type, message, fields.get("attachment"), 0);
        } catch (IllegalArgumentException e) {
            return Backend.error(e.getMessage());
        }
        int clientId = client.get("id").getAsInt();
        JsonObject question = null;
        if (paid) {
            if ("text".equals(type) && message.length() < MIN_CHARACTERS_IN_REPLY) {
                return Backend.error("Reply can not be less than " + MIN_CHARACTERS_IN_REPLY + " characters.");
            }
            List<JsonObject> waiting = waiting(backend, clientId, psychicId);
            if (waiting.isEmpty()) {
                return Backend.error(text(client, "name") + " has no messages left. Send a free message instead.");
            }
            question = waiting.get(0);
        }
        JsonObject answer = message(backend, psychicId, clientId, clientId, psychicId, ANSWER, type, message, attachment);
        answer.addProperty("status", "sent");
        answer.addProperty("paid", paid);
        if (question != null) {
            // The oldest waiting question is the one answered; its earnings go to the advisor.
            question.addProperty("status", "answered");
            question.addProperty("answerId", integer(answer, "id"));
            answer.addProperty("questionId", integer(question, "id"));
            advisor.addProperty("balance", round(number(advisor, "balance") + number(question, "earnings")));
        }
        backend.list("messages").add(answer);
        return Backend.ok(view(answer));
    }

    /** Checks a message's content; returns the attachment URL to store (an emoji's animation). */
    private static String content(Backend backend, String type, String message, String attachment, int maxCharacters) {
        switch (type == null ? "" : type) {
            case "text":
                if (message.isEmpty()) {
                    throw new IllegalArgumentException("Please write a message.");
                }
                if (maxCharacters > 0 && message.length() > maxCharacters) {
                    throw new IllegalArgumentException("A message can't be longer than " + maxCharacters + " characters.");
                }
                return "";
            case "emoji":
                for (JsonElement element : backend.list("animatedEmoji")) {
                    JsonObject emoji = element.getAsJsonObject();
                    if (message.equals(text(emoji, "code"))) {
                        return backend.putFile("emoji-" + message + ".png", png(text(emoji, "color"), 128));
                    }
                }
                throw new IllegalArgumentException("This emoji has no animation.");
            case "image":
                if (isEmpty(attachment)) {
                    throw new IllegalArgumentException("The photo is missing.");
                }
                return attachment;
            case "audio":
                if (isEmpty(attachment)) {
                    throw new IllegalArgumentException("The voice message is missing.");
                }
                return attachment;
            default:
                throw new IllegalArgumentException("Unknown message type " + type + ".");
        }
    }

    private static JsonObject message(Backend backend, int senderId, int receiverId, int clientId, int psychicId,
                                      String kind, String type, String text, String attachment) {
        JsonObject message = new JsonObject();
        message.addProperty("id", backend.nextId("messages"));
        message.addProperty("senderId", senderId);
        message.addProperty("receiverId", receiverId);
        message.addProperty("clientId", clientId);
        message.addProperty("psychicId", psychicId);
        message.addProperty("kind", kind);
        message.addProperty("type", type);
        message.addProperty("message", text);
        message.addProperty("attachment", attachment == null ? "" : attachment);
        message.addProperty("paid", QUESTION.equals(kind));
        message.addProperty("cost", 0.0);
        message.addProperty("earnings", 0.0);
        message.addProperty("read", false);
        message.addProperty("date", LocalDateTime.now().format(STORED));
        return message;
    }

    // ---- Conversations ----

    /** A window of the conversation with "userId": "limit" messages from page "page", newest first for order 1. */
    private static Map<String, Object> messageList(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        int otherId = Backend.integer(fields, "userId");
        int clientId;
        int psychicId;
        if ("operator".equals(text(user, "type"))) {
            psychicId = user.get("id").getAsInt();
            clientId = otherId;
            if (client(backend, clientId) == null) {
                return Backend.error("Client not found.");
            }
        } else {
            clientId = user.get("id").getAsInt();
            psychicId = otherId;
            if (backend.byId("psychics", psychicId) == null) {
                return Backend.error("Advisor not found.");
            }
        }
        List<JsonObject> conversation = conversation(backend, clientId, psychicId);
        if (Backend.integer(fields, "order") == 1) {
            conversation.sort(Comparator.comparingInt((JsonObject m) -> integer(m, "id")).reversed());
        }
        int limit = Backend.integer(fields, "limit");
        int page = Math.max(1, Backend.integer(fields, "page"));
        if (limit <= 0) {
            limit = Math.max(1, conversation.size());
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < conversation.size() && items.size() < limit; i++) {
            items.add(view(conversation.get(i)));
        }
        JsonObject psychic = backend.byId("psychics", psychicId);
        int recording = psychic == null ? 0 : integer(psychic, "maximumRecordingDuration");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("totalCount", conversation.size());
        data.put("items", items);
        data.put("maximumRecordingDuration", recording > 0 ? recording : DEFAULT_RECORDING_DURATION);
        return Backend.ok(data);
    }

    /** The conversation's shown messages (not deleted or refunded), oldest first. */
    private static List<JsonObject> conversation(Backend backend, int clientId, int psychicId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement element : backend.list("messages")) {
            JsonObject message = element.getAsJsonObject();
            String status = text(message, "status");
            if (integer(message, "clientId") == clientId && integer(message, "psychicId") == psychicId
                    && !"deleted".equals(status) && !"refunded".equals(status)) {
                messages.add(message);
            }
        }
        messages.sort(Comparator.comparingInt(m -> integer(m, "id")));
        return messages;
    }

    /** The client's questions to the advisor that wait for a paid answer, oldest first. */
    private static List<JsonObject> waiting(Backend backend, int clientId, int psychicId) {
        List<JsonObject> waiting = new ArrayList<>();
        for (JsonObject message : conversation(backend, clientId, psychicId)) {
            if (QUESTION.equals(text(message, "kind")) && UNANSWERED.equals(text(message, "status"))) {
                waiting.add(message);
            }
        }
        return waiting;
    }

    /** A message as the app's ChatMessage reads it. */
    private static Map<String, Object> view(JsonObject message) {
        String type = text(message, "type");
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", integer(message, "id"));
        view.put("type", text(message, "kind"));
        view.put("read", bool(message, "read"));
        view.put("sentTime", LocalDateTime.parse(text(message, "date"), STORED).format(SHOWN));
        double cost = number(message, "cost");
        view.put("messageCost", cost > 0 ? money(cost) : null);
        view.put("advisorEarnings", cost > 0 ? money(number(message, "earnings")) : null);
        view.put("messageText", "emoji".equals(type) ? "" : text(message, "message"));
        view.put("mediaUrl", isEmpty(text(message, "attachment")) ? null : text(message, "attachment"));
        view.put("messageType", type);
        view.put("status", text(message, "status"));
        return view;
    }

    /**
     * Deletes (the client) or refunds with a reason (the advisor) the conversation's last message
     * when it is an unanswered question; its cost goes back to the client's balance.
     */
    private static Map<String, Object> deleteMessage(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        int userId = user.get("id").getAsInt();
        JsonObject message = backend.byId("messages", Backend.integer(fields, "messageId"));
        if (message == null || (integer(message, "clientId") != userId && integer(message, "psychicId") != userId)) {
            return Backend.error("Message not found.");
        }
        List<JsonObject> conversation = conversation(backend, integer(message, "clientId"), integer(message, "psychicId"));
        if (!QUESTION.equals(text(message, "kind")) || !UNANSWERED.equals(text(message, "status"))
                || conversation.isEmpty() || conversation.get(conversation.size() - 1) != message) {
            return Backend.error("Only the last unanswered message can be deleted.");
        }
        JsonObject client = backend.byId("users", integer(message, "clientId"));
        double cost = number(message, "cost");
        String reason = fields.getOrDefault("reason", "").trim();
        String text;
        if (integer(message, "clientId") == userId) {
            message.addProperty("status", "deleted");
            text = "Your message was deleted and " + money(cost) + " went back to your balance.";
        } else {
            if (reason.isEmpty()) {
                return Backend.error("Reason is required");
            }
            message.addProperty("status", "refunded");
            message.addProperty("refundReason", reason);
            text = money(cost) + " was refunded to " + (client == null ? "the client" : text(client, "name")) + ".";
        }
        message.addProperty("closedAt", LocalDateTime.now().format(STORED));
        if (client != null) {
            client.addProperty("balance", round(number(client, "balance") + cost));
        }
        Map<String, Object> answer = Backend.ok(null);
        answer.put("message", text);
        return answer;
    }

    // ---- Checks before writing ----

    /**
     * For a client, "psychicId" is the advisor; for an advisor it is the client. "blocked" sends
     * the client to their blocks; otherwise "validate" false carries the reason in "message".
     */
    private static Map<String, Object> conditions(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        int otherId = Backend.integer(fields, "psychicId");
        Map<String, Object> result = new LinkedHashMap<>();
        boolean blocked = false;
        String blockedMessage = "";
        String refusal;
        if ("operator".equals(text(user, "type"))) {
            JsonObject client = client(backend, otherId);
            refusal = client == null ? "Client not found." : refusalToAdvisor(backend, client, psychicOf(backend, user));
        } else {
            JsonObject psychic = backend.byId("psychics", otherId);
            int userId = user.get("id").getAsInt();
            if (psychic == null) {
                refusal = "Advisor not found.";
            } else if (pair(backend, "blocks", userId, otherId) != null) {
                blocked = true;
                blockedMessage = "You have blocked " + text(psychic, "name") + ". Unblock the advisor to send a message.";
                refusal = blockedMessage;
            } else if (pair(backend, "blockedClients", userId, otherId) != null) {
                blocked = true;
                blockedMessage = text(psychic, "name") + " does not take messages from you.";
                refusal = blockedMessage;
            } else {
                refusal = refusalToClient(backend, user, psychic);
                if (refusal == null && number(user, "balance") < number(psychic, "messageCost")) {
                    refusal = String.format(Locale.US, "Your balance is too low to message %s (%s per message). Please buy credit.",
                            text(psychic, "name"), money(number(psychic, "messageCost")));
                }
            }
        }
        result.put("validate", refusal == null);
        result.put("message", refusal == null ? "" : refusal);
        result.put("blocked", blocked);
        result.put("blockedErrorMessage", blockedMessage);
        return Backend.ok(result);
    }

    /** Why the client can't write to the advisor now, or null. */
    private static String refusalToClient(Backend backend, JsonObject client, JsonObject psychic) {
        String name = text(psychic, "name");
        int clientId = client.get("id").getAsInt();
        int psychicId = integer(psychic, "id");
        if (!"user".equals(text(client, "type"))) {
            return "Only clients can ask questions.";
        }
        if ("Inactive".equals(text(psychic, "status"))) {
            return name + " is no longer active.";
        }
        if ("Away".equals(text(psychic, "status"))) {
            return name + " is away right now. Please try again later.";
        }
        if (bool(psychic, "chatDisabled")) {
            return name + " does not take messages.";
        }
        if (pair(backend, "blocks", clientId, psychicId) != null) {
            return "You have blocked " + name + ". Unblock the advisor to send a message.";
        }
        if (pair(backend, "blockedClients", clientId, psychicId) != null) {
            return name + " does not take messages from you.";
        }
        return null;
    }

    /** Why the advisor can't write to the client now, or null. */
    private static String refusalToAdvisor(Backend backend, JsonObject client, JsonObject psychic) {
        int clientId = client.get("id").getAsInt();
        int psychicId = integer(psychic, "id");
        if ("Inactive".equals(text(psychic, "status"))) {
            return "Your account is inactive.";
        }
        if (bool(psychic, "chatDisabled")) {
            return "Chat is disabled for your account.";
        }
        if (pair(backend, "blockedClients", clientId, psychicId) != null) {
            return "You have blocked " + text(client, "name") + ".";
        }
        if (pair(backend, "blocks", clientId, psychicId) != null) {
            return text(client, "name") + " has blocked you.";
        }
        return null;
    }

    // ---- The advisor's status ----

    private static Map<String, Object> changeStatus(Backend backend, Map<String, String> fields) {
        JsonObject psychic = psychicOf(backend, advisor(backend, fields));
        if ("Inactive".equals(text(psychic, "status"))) {
            return Backend.error("Your account is inactive.");
        }
        String chat = "online".equalsIgnoreCase(fields.get("chatStatus")) ? "online" : "offline";
        boolean away = "true".equalsIgnoreCase(fields.get("away"));
        psychic.addProperty("chatStatus", chat);
        psychic.addProperty("awayStatus", away);
        for (String channel : new String[]{"phoneStatus", "videoStatus", "liveChatStatus"}) {
            if (!isEmpty(fields.get(channel))) {
                psychic.addProperty(channel, fields.get(channel));
            }
        }
        String status = away ? "Away" : "online".equals(chat) ? "Online" : "Offline";
        psychic.addProperty("status", status);
        psychic.addProperty("online", "Online".equals(status));
        return Backend.ok(status(psychic));
    }

    /** The advisor's status as the app's PsychicStatus reads it. */
    private static Map<String, Object> status(JsonObject psychic) {
        String status = text(psychic, "status");
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", integer(psychic, "id"));
        view.put("chatStatus", psychic.has("chatStatus") ? text(psychic, "chatStatus")
                : "Online".equals(status) ? "online" : "offline");
        view.put("phoneStatus", text(psychic, "phoneStatus"));
        view.put("videoStatus", text(psychic, "videoStatus"));
        view.put("liveChatStatus", text(psychic, "liveChatStatus"));
        view.put("awayStatus", psychic.has("awayStatus") ? bool(psychic, "awayStatus") : "Away".equals(status));
        return view;
    }

    // ---- A client's profile ----

    private static Map<String, Object> clientProfile(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        int userId = user.get("id").getAsInt();
        JsonObject client = client(backend, Backend.integer(fields, "clientId"));
        boolean advisor = "operator".equals(text(user, "type"));
        if (client == null || (!advisor && client != user)) {
            return Backend.error("Client not found.");
        }
        int clientId = client.get("id").getAsInt();
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", clientId);
        profile.put("name", text(client, "name"));
        for (String field : new String[]{"avatarImage", "dateOfBirth", "gender", "country"}) {
            profile.put(field, profileField(backend, client, field));
        }
        JsonObject verification = null;
        for (JsonElement element : backend.list("verifications")) {
            if (integer(element.getAsJsonObject(), "userId") == clientId) {
                verification = element.getAsJsonObject();
            }
        }
        profile.put("verified", verification != null && bool(verification, "phoneVerified") && bool(verification, "emailVerified")
                && bool(verification, "identityVerified") && bool(verification, "addressVerified"));
        boolean newCustomer = false;
        if (advisor) {
            newCustomer = true;
            for (JsonObject message : conversation(backend, clientId, userId)) {
                if (ANSWER.equals(text(message, "kind"))) {
                    newCustomer = false;
                }
            }
        }
        profile.put("newCustomer", newCustomer);
        profile.put("newCustomerPromptMessage", newCustomer ? text(client, "name")
                + " is a new customer: this is your first conversation. Welcome them and take extra care with your first answer." : "");
        return Backend.ok(profile);
    }

    /** A client's profile field: from their account, else from "clientProfiles"; "" when unknown. */
    private static String profileField(Backend backend, JsonObject client, String field) {
        if (client.has(field) && !client.get(field).isJsonNull()) {
            return text(client, field);
        }
        JsonObject profile = backend.byId("clientProfiles", client.get("id").getAsInt());
        return profile != null && profile.has(field) ? text(profile, field) : "";
    }

    // ---- Helpers ----

    private static JsonObject psychicOf(Backend backend, JsonObject advisor) {
        JsonObject psychic = backend.byId("psychics", advisor.get("id").getAsInt());
        if (psychic == null) {
            throw new Backend.HttpError(404, "Advisor profile not found.");
        }
        return psychic;
    }

    private static JsonObject client(Backend backend, int id) {
        JsonObject user = backend.byId("users", id);
        return user != null && "user".equals(text(user, "type")) ? user : null;
    }

    private static int chatRate(Backend backend, int psychicId) {
        JsonObject rates = backend.byId("rates", psychicId);
        return rates != null && rates.has("chatRate") ? integer(rates, "chatRate") : DEFAULT_CHAT_RATE;
    }

    /** The URL of a stock photo: its thumbnail or the photo that is sent. */
    private static String galleryUrl(Backend backend, JsonObject photo, boolean thumbnail) {
        int size = thumbnail ? 160 : 480;
        return backend.putFile("gallery-" + integer(photo, "id") + "-" + size + ".png", png(text(photo, "color"), size));
    }

    /** A square PNG of one colour (#RRGGBB), standing in for a photo or an emoji animation. */
    static byte[] png(String color, int size) {
        int rgb = Integer.parseInt(color == null ? "9E9E9E" : color.replace("#", ""), 16);
        byte[] rows = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            rows[i++] = 0;
            for (int x = 0; x < size; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] kind = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(kind);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(kind, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
