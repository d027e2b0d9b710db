/*
 * register binds each endpoint name to a handler. Each handler finds the caller with backend.user,
 * reads and changes the JSON arrays of backend.state in place, and answers with Backend.ok, with
 * Backend.error, or with message, which is an ok answer with a "message" text added.
 */
package com.zalnorex.livepsychic.backend;

import static com.zalnorex.livepsychic.backend.Backend.PURCHASE_TOKEN_PREFIX;
import static com.zalnorex.livepsychic.backend.Backend.bool;
import static com.zalnorex.livepsychic.backend.Backend.integer;
import static com.zalnorex.livepsychic.backend.Backend.money;
import static com.zalnorex.livepsychic.backend.Backend.number;
import static com.zalnorex.livepsychic.backend.Backend.round;
import static com.zalnorex.livepsychic.backend.Backend.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Endpoints of the user's own account (part of the backend replacement, stubs/backend): the
 * profile (read and changed), refer and earn (the programme's texts, the referral balance and
 * statement, cash-out and redeem), the account's verification (email and phone codes, proofs of
 * identity and address), the payment details for cash-outs, credit packs and buying them, the
 * credit history, and bulk messages (one question to each of several advisors).
 *
 * State kept:
 * - "users": "name", "email", "password" change with the profile; "balance" with bought credit,
 *   redeemed earnings and bulk messages.
 * - "clientProfiles" ({"id" = user id, "dateOfBirth" dd/MM/yyyy, "gender" "1" male / "0" female,
 *   "avatarImage" ("" for none: getProfile then answers a default avatar's URL), "displayName",
 *   "showAvatarOnTestimonials", "country"}): the rest of the profile, read as ChatEndpoints reads it
 *   (a field of the "users" element first, else this element).
 * - "devices" ({"id" = user id, "gcmToken", "deviceType", "appVersion"}): the last device that
 *   saved the profile.
 * - "referralSettings" ({"enabled", "disabledMessage", "minimumCashout", "info", "terms" (HTML),
 *   "shareContent" with {link} for the share link}).
 * - "referralStatements" ({"id", "userId", "date" yyyy-MM-dd, "type": "earning", "cashout" or
 *   "redeem", "description", "amount" (negative for cash-outs and redeems), "status": earnings
 *   "pending" or "approved", cash-outs "pending" or "paid", redeems "redeemed"}). The referral
 *   balance is the approved earnings less the cash-outs and redeems; total earnings are all
 *   pending and approved earnings.
 * - "verifications" ({"id" = "userId", "phoneVerified", "emailVerified", "identityVerified",
 *   "addressVerified", "phone"}), also read by CallEndpoints and ChatEndpoints; none means nothing
 *   is verified. Changing the email address clears "emailVerified".
 * - "verificationCodes" ({"id", "userId", "channel": "email" or "phone", "target", "code", "used",
 *   "date"}); only the newest code of a channel counts. What the server would send goes to the
 *   outboxes "sentEmails" ({"id", "to", "subject", "body", "date"}) and "sentTexts" ({"id", "to",
 *   "body", "date"}), where tests read the codes.
 * - "verificationProofs" ({"id", "userId", "type": "id_proof" or "address_proof", "url", "status",
 *   "date"}): an uploaded photo is accepted at once and verifies its step.
 * - "paymentDetails" ({"id" = user id, "fullName", "paypalEmail"}).
 * - "creditPacks" ({"id", "sku", "title", "credit", "price"}) and "creditPurchases" ({"id",
 *   "userId", "sku", "credit", "purchaseToken", "description", "date" yyyy-MM-dd HH:mm}): a pack is
 *   credited only with the store's purchase token for its sku, once per token; a redeem is
 *   recorded there too (sku "referral_redeem", no token).
 * - "messages": bulk messages are stored and charged by ChatEndpoints.storeQuestion.
 */
final class AccountEndpoints {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    private static final DateTimeFormatter BIRTH_DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.US)
            .withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");
    private static final int MINIMUM_AGE = 18;
    private static final int MINIMUM_PASSWORD_LENGTH = 6;
    private static final String[] STEPS = {"phoneVerified", "emailVerified", "identityVerified", "addressVerified"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountEndpoints() {
    }

    static void register(Backend backend) {
        backend.register("getProfile", fields -> Backend.ok(profile(backend, backend.user(fields))));
        backend.register("updateProfile", fields -> updateProfile(backend, fields));
        backend.register("referralInfo", fields -> Backend.ok(referralInfo(backend, backend.user(fields))));
        backend.register("referralEarnings", fields -> Backend.ok(earnings(backend, backend.user(fields))));
        backend.register("referralStatements", fields -> statements(backend, fields));
        backend.register("referralCashout", fields -> cashout(backend, backend.user(fields)));
        backend.register("referralRedeem", fields -> redeem(backend, backend.user(fields)));
        backend.register("sendEmailVerificationCode", fields -> sendEmailCode(backend, fields));
        backend.register("verifyEmailCode", fields -> verifyCode(backend, fields, "email"));
        backend.register("sendPhoneVerificationCode", fields -> sendPhoneCode(backend, fields));
        backend.register("verifyPhoneCode", fields -> verifyCode(backend, fields, "phone"));
        backend.register("uploadVerificationProof", fields -> uploadProof(backend, fields));
        backend.register("getPaymentDetails", fields -> {
            JsonObject details = backend.byId("paymentDetails", id(backend.user(fields)));
            return Backend.ok(details == null ? null : details.deepCopy());
        });
        backend.register("savePaymentDetails", fields -> savePaymentDetails(backend, fields));
        backend.register("getCreditPacks", fields -> {
            List<JsonObject> packs = objects(backend, "creditPacks");
            packs.sort(Comparator.comparingInt(pack -> integer(pack, "id")));
            return Backend.ok(packs);
        });
        backend.register("buyCredit", fields -> buyCredit(backend, fields));
        backend.register("getCreditHistory", fields -> creditHistory(backend, backend.user(fields)));
        backend.register("sendBulkMessages", fields -> sendBulkMessages(backend, fields));
    }

    // ---- Profile ----

    private static Map<String, Object> profile(Backend backend, JsonObject user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("name", string(user, "name"));
        String displayName = profileField(backend, user, "displayName");
        profile.put("displayName", displayName.isEmpty() ? string(user, "name") : displayName);
        profile.put("email", string(user, "email"));
        profile.put("gender", profileField(backend, user, "gender"));
        profile.put("dateOfBirth", profileField(backend, user, "dateOfBirth"));
        String avatar = profileField(backend, user, "avatarImage");
        // Without a photo of their own the user gets the default avatar, a grey square.
        profile.put("avatarImage", avatar.isEmpty()
                ? backend.putFile("avatar-default.png", ChatEndpoints.png("#9E9E9E", 160)) : avatar);
        profile.put("showAvatarOnTestimonials", "true".equals(profileField(backend, user, "showAvatarOnTestimonials")));
        return profile;
    }

    /** Checks every field sent, then changes them all; a field not sent stays as it is. */
    private static Map<String, Object> updateProfile(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String name = trimmed(fields.get("name"));
        String email = trimmed(fields.get("email"));
        String password = fields.get("password");
        String dateOfBirth = trimmed(fields.get("dateOfBirth"));
        String gender = fields.get("gender");
        String displayName = trimmed(fields.get("displayName"));
        if (name != null && name.isEmpty()) {
            return Backend.error("Please enter your name.");
        }
        if (email != null) {
            if (!EMAIL.matcher(email).matches()) {
                return Backend.error("Please enter a valid email address.");
            }
            if (emailTaken(backend, email, id(user))) {
                return Backend.error("This email address is used by another account.");
            }
        }
        if (password != null && password.length() < MINIMUM_PASSWORD_LENGTH) {
            return Backend.error("The password must be at least " + MINIMUM_PASSWORD_LENGTH + " characters long.");
        }
        if (dateOfBirth != null) {
            LocalDate birth;
            try {
                birth = LocalDate.parse(dateOfBirth, BIRTH_DATE);
            } catch (DateTimeParseException e) {
                return Backend.error("Please enter your date of birth as dd/MM/yyyy.");
            }
            if (Period.between(birth, LocalDate.now()).getYears() < MINIMUM_AGE) {
                return Backend.error("You must be at least " + MINIMUM_AGE + " years old.");
            }
        }
        if (gender != null && !gender.equals("1") && !gender.equals("0")) {
            return Backend.error("Unknown gender " + gender + ".");
        }
        if (name != null) {
            user.addProperty("name", name);
        }
        if (email != null && !email.equalsIgnoreCase(string(user, "email"))) {
            user.addProperty("email", email);
            verification(backend, id(user)).addProperty("emailVerified", false);
        }
        if (password != null) {
            user.addProperty("password", password);
        }
        if (dateOfBirth != null) {
            setProfileField(backend, user, "dateOfBirth", dateOfBirth);
        }
        if (gender != null) {
            setProfileField(backend, user, "gender", gender);
        }
        if (displayName != null) {
            setProfileField(backend, user, "displayName", displayName);
        }
        if (fields.get("showAvatarOnTestimonials") != null) {
            setProfileField(backend, user, "showAvatarOnTestimonials", String.valueOf("1".equals(fields.get("showAvatarOnTestimonials"))));
        }
        // The flag decides: the app still sends a photo picked before "delete" was chosen.
        if ("1".equals(fields.get("deleteAvatar"))) {
            setProfileField(backend, user, "avatarImage", "");
        } else if (!isEmpty(fields.get("avatar"))) {
            setProfileField(backend, user, "avatarImage", fields.get("avatar"));
        }
        if (fields.get("gcmToken") != null || fields.get("deviceType") != null) {
            JsonObject device = element(backend, "devices", id(user));
            device.addProperty("gcmToken", fields.getOrDefault("gcmToken", ""));
            device.addProperty("deviceType", fields.getOrDefault("deviceType", ""));
            device.addProperty("appVersion", fields.getOrDefault("appVersion", ""));
        }
        return message(profile(backend, user), "Your profile has been updated.");
    }

    /** A profile field as ChatEndpoints reads it: the account's own, else "clientProfiles"'s; "" when none. */
    private static String profileField(Backend backend, JsonObject user, String field) {
        if (user.has(field) && !user.get(field).isJsonNull()) {
            return user.get(field).getAsString();
        }
        JsonObject profile = backend.byId("clientProfiles", id(user));
        return profile != null && profile.has(field) && !profile.get(field).isJsonNull() ? profile.get(field).getAsString() : "";
    }

    private static void setProfileField(Backend backend, JsonObject user, String field, String value) {
        if (user.has(field)) {
            user.addProperty(field, value);
        } else {
            element(backend, "clientProfiles", id(user)).addProperty(field, value);
        }
    }

    private static boolean emailTaken(Backend backend, String email, int userId) {
        for (JsonObject other : objects(backend, "users")) {
            if (id(other) != userId && email.equalsIgnoreCase(string(other, "email"))) {
                return true;
            }
        }
        return false;
    }

    // ---- Refer and earn ----

    private static JsonObject settings(Backend backend) {
        JsonElement settings = backend.state.get("referralSettings");
        return settings != null && settings.isJsonObject() ? settings.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, Object> referralInfo(Backend backend, JsonObject user) {
        JsonObject settings = settings(backend);
        JsonObject verification = verification(backend, id(user));
        String link = backend.url().replace("/api/", "/r/") + referralCode(user);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("enabled", bool(settings, "enabled"));
        info.put("disabledMessage", string(settings, "disabledMessage"));
        for (String step : STEPS) {
            info.put(step, bool(verification, step));
        }
        info.put("info", string(settings, "info"));
        info.put("terms", string(settings, "terms"));
        info.put("shareContent", string(settings, "shareContent").replace("{link}", link));
        info.put("shareLink", link);
        return info;
    }

    /** The user's code in the share link: the letters of their name and their id, e.g. ANNA1. */
    private static String referralCode(JsonObject user) {
        String letters = string(user, "name").toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        return letters.substring(0, Math.min(6, letters.length())) + id(user);
    }

    private static Map<String, Object> earnings(Backend backend, JsonObject user) {
        double balance = referralBalance(backend, id(user));
        double total = 0;
        for (JsonObject statement : statementsOf(backend, id(user))) {
            if ("earning".equals(string(statement, "type")) && !"rejected".equals(string(statement, "status"))) {
                total += number(statement, "amount");
            }
        }
        String cashoutRefusal = cashoutRefusal(backend, user, balance);
        String redeemRefusal = redeemRefusal(backend, user, balance);
        JsonObject details = backend.byId("paymentDetails", id(user));
        Map<String, Object> earnings = new LinkedHashMap<>();
        earnings.put("balance", money(balance));
        earnings.put("totalEarnings", money(round(total)));
        earnings.put("allowedToCashout", cashoutRefusal == null);
        earnings.put("cashoutAlertMessage", cashoutRefusal != null ? cashoutRefusal
                : "Cash out " + money(balance) + " to " + string(details, "paypalEmail") + "?");
        earnings.put("allowedToRedeem", redeemRefusal == null);
        earnings.put("redeemAlertMessage", redeemRefusal != null ? redeemRefusal
                : "Redeem " + money(balance) + " of referral earnings as credit? It will be added to your balance "
                + "and can't be cashed out afterwards.");
        return earnings;
    }

    /** Approved earnings less cash-outs and redeems. */
    private static double referralBalance(Backend backend, int userId) {
        double balance = 0;
        for (JsonObject statement : statementsOf(backend, userId)) {
            String type = string(statement, "type");
            String status = string(statement, "status");
            if ("earning".equals(type) ? "approved".equals(status) : !"rejected".equals(status)) {
                balance += number(statement, "amount");
            }
        }
        return round(balance);
    }

    /** Why the user can't cash out now, or null. */
    private static String cashoutRefusal(Backend backend, JsonObject user, double balance) {
        String refusal = commonRefusal(backend, user);
        if (refusal != null) {
            return refusal;
        }
        double minimum = number(settings(backend), "minimumCashout");
        if (balance <= 0 || balance < minimum) {
            return "You need at least " + money(Math.max(minimum, 0.01)) + " of referral earnings to cash out. "
                    + "Your referral balance is " + money(balance) + ".";
        }
        if (backend.byId("paymentDetails", id(user)) == null) {
            return "Please add your payment details before you cash out.";
        }
        return null;
    }

    private static String redeemRefusal(Backend backend, JsonObject user, double balance) {
        String refusal = commonRefusal(backend, user);
        if (refusal != null) {
            return refusal;
        }
        return balance > 0 ? null : "You have no referral earnings to redeem.";
    }

    private static String commonRefusal(Backend backend, JsonObject user) {
        JsonObject settings = settings(backend);
        if (!bool(settings, "enabled")) {
            return string(settings, "disabledMessage");
        }
        if (!"user".equals(string(user, "type"))) {
            return "Advisors are paid their referral earnings with their advisor earnings.";
        }
        JsonObject verification = verification(backend, id(user));
        for (String step : STEPS) {
            if (!bool(verification, step)) {
                return "Please verify your account (phone, email, identity and address) first.";
            }
        }
        return null;
    }

    private static Map<String, Object> cashout(Backend backend, JsonObject user) {
        double balance = referralBalance(backend, id(user));
        String refusal = cashoutRefusal(backend, user, balance);
        if (refusal != null) {
            return Backend.error(refusal);
        }
        String paypal = string(backend.byId("paymentDetails", id(user)), "paypalEmail");
        addStatement(backend, id(user), "cashout", "Cash out to " + paypal, -balance, "pending");
        return message(null, "Your cash out of " + money(balance) + " has been requested. It will be paid to "
                + paypal + " within 7 days.");
    }

    private static Map<String, Object> redeem(Backend backend, JsonObject user) {
        double balance = referralBalance(backend, id(user));
        String refusal = redeemRefusal(backend, user, balance);
        if (refusal != null) {
            return Backend.error(refusal);
        }
        addStatement(backend, id(user), "redeem", "Redeemed as credit", -balance, "redeemed");
        user.addProperty("balance", round(number(user, "balance") + balance));
        addCredit(backend, id(user), "referral_redeem", balance, "", "Referral earnings redeemed");
        return message(null, money(balance) + " has been added to your balance.");
    }

    private static void addStatement(Backend backend, int userId, String type, String description, double amount, String status) {
        JsonObject statement = new JsonObject();
        statement.addProperty("id", backend.nextId("referralStatements"));
        statement.addProperty("userId", userId);
        statement.addProperty("date", LocalDate.now().format(DAY));
        statement.addProperty("type", type);
        statement.addProperty("description", description);
        statement.addProperty("amount", round(amount));
        statement.addProperty("status", status);
        backend.list("referralStatements").add(statement);
    }

    /** One page of the user's statement in the month ("Jan", any case) and year, newest first. */
    private static Map<String, Object> statements(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String month = fields.getOrDefault("month", "").trim();
        String year = fields.getOrDefault("year", "").trim();
        int page = Math.max(1, Backend.integer(fields, "page"));
        int pageSize = Backend.integer(fields, "pageSize") > 0 ? Backend.integer(fields, "pageSize") : 20;
        int monthNumber = 0;
        if (!month.isEmpty()) {
            for (int m = 1; m <= 12; m++) {
                if (java.time.Month.of(m).getDisplayName(TextStyle.SHORT, Locale.US).equalsIgnoreCase(month)) {
                    monthNumber = m;
                }
            }
            if (monthNumber == 0) {
                return Backend.error("Unknown month " + month + ".");
            }
        }
        if (!year.isEmpty() && !year.matches("[0-9]{4}")) {
            return Backend.error("Unknown year " + year + ".");
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject statement : statementsOf(backend, id(user))) {
            LocalDate date = LocalDate.parse(string(statement, "date"), DAY);
            if ((monthNumber == 0 || date.getMonthValue() == monthNumber)
                    && (year.isEmpty() || date.getYear() == Integer.parseInt(year))) {
                matching.add(statement);
            }
        }
        matching.sort(Comparator.comparing((JsonObject s) -> string(s, "date"))
                .thenComparingInt(s -> integer(s, "id")).reversed());
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < Math.min(matching.size(), page * pageSize); i++) {
            JsonObject statement = matching.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", integer(statement, "id"));
            item.put("date", string(statement, "date"));
            item.put("description", string(statement, "description"));
            item.put("amount", number(statement, "amount"));
            item.put("status", string(statement, "status"));
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        data.put("pageCount", (matching.size() + pageSize - 1) / pageSize);
        data.put("currentPage", page);
        return Backend.ok(data);
    }

    private static List<JsonObject> statementsOf(Backend backend, int userId) {
        List<JsonObject> statements = new ArrayList<>();
        for (JsonObject statement : objects(backend, "referralStatements")) {
            if (integer(statement, "userId") == userId) {
                statements.add(statement);
            }
        }
        return statements;
    }

    // ---- Verification ----

    /** The user's element of "verifications", made (nothing verified) when there is none. */
    private static JsonObject verification(Backend backend, int userId) {
        for (JsonObject verification : objects(backend, "verifications")) {
            if (integer(verification, "userId") == userId) {
                return verification;
            }
        }
        JsonObject verification = new JsonObject();
        verification.addProperty("id", userId);
        verification.addProperty("userId", userId);
        for (String step : STEPS) {
            verification.addProperty(step, false);
        }
        backend.list("verifications").add(verification);
        return verification;
    }

    private static Map<String, Object> sendEmailCode(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String email = trimmed(fields.getOrDefault("email", ""));
        if (!EMAIL.matcher(email).matches()) {
            return Backend.error("Please enter a valid email address.");
        }
        if (emailTaken(backend, email, id(user))) {
            return Backend.error("This email address is used by another account.");
        }
        String code = newCode(backend, id(user), "email", email);
        JsonObject mail = new JsonObject();
        mail.addProperty("id", backend.nextId("sentEmails"));
        mail.addProperty("to", email);
        mail.addProperty("subject", "Your verification code");
        mail.addProperty("body", "Your verification code is " + code + ".");
        mail.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("sentEmails").add(mail);
        return message(null, "We sent a verification code to " + email + ".");
    }

    private static Map<String, Object> sendPhoneCode(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String phone = fields.getOrDefault("phone", "").replaceAll("[ ()-]", "");
        if (!PHONE.matcher(phone).matches()) {
            return Backend.error("Please enter a valid phone number with its country code.");
        }
        String code = newCode(backend, id(user), "phone", phone);
        JsonObject text = new JsonObject();
        text.addProperty("id", backend.nextId("sentTexts"));
        text.addProperty("to", phone);
        text.addProperty("body", "Your verification code is " + code + ".");
        text.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("sentTexts").add(text);
        return message(null, "We sent a verification code to " + phone + ".");
    }

    /** A new six-digit code for the channel; the user's earlier codes of the channel stop counting. */
    private static String newCode(Backend backend, int userId, String channel, String target) {
        for (JsonObject code : objects(backend, "verificationCodes")) {
            if (integer(code, "userId") == userId && channel.equals(string(code, "channel"))) {
                code.addProperty("used", true);
            }
        }
        String value = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        JsonObject code = new JsonObject();
        code.addProperty("id", backend.nextId("verificationCodes"));
        code.addProperty("userId", userId);
        code.addProperty("channel", channel);
        code.addProperty("target", target);
        code.addProperty("code", value);
        code.addProperty("used", false);
        code.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("verificationCodes").add(code);
        return value;
    }

    private static Map<String, Object> verifyCode(Backend backend, Map<String, String> fields, String channel) {
        JsonObject user = backend.user(fields);
        JsonObject pending = null;
        for (JsonObject code : objects(backend, "verificationCodes")) {
            if (integer(code, "userId") == id(user) && channel.equals(string(code, "channel")) && !bool(code, "used")) {
                pending = code;
            }
        }
        if (pending == null) {
            return Backend.error("Please ask for a new code first.");
        }
        if (!string(pending, "code").equals(trimmed(fields.getOrDefault("code", "")))) {
            return Backend.error("The code is not correct. Please check it and try again.");
        }
        pending.addProperty("used", true);
        JsonObject verification = verification(backend, id(user));
        if ("email".equals(channel)) {
            if (emailTaken(backend, string(pending, "target"), id(user))) {
                return Backend.error("This email address is used by another account.");
            }
            user.addProperty("email", string(pending, "target"));
            verification.addProperty("emailVerified", true);
            return message(null, "Your email address has been verified.");
        }
        verification.addProperty("phone", string(pending, "target"));
        verification.addProperty("phoneVerified", true);
        return message(null, "Your phone number has been verified.");
    }

    private static Map<String, Object> uploadProof(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String type = fields.getOrDefault("proofType", "");
        if (!type.equals("id_proof") && !type.equals("address_proof")) {
            return Backend.error("Unknown proof " + type + ".");
        }
        String url = fields.get("proof");
        if (isEmpty(url)) {
            return Backend.error("Please attach a photo of your proof.");
        }
        if (!url.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|webp)$")) {
            return Backend.error("The proof must be a photo (JPEG, PNG or WebP).");
        }
        JsonObject proof = new JsonObject();
        proof.addProperty("id", backend.nextId("verificationProofs"));
        proof.addProperty("userId", id(user));
        proof.addProperty("type", type);
        proof.addProperty("url", url);
        proof.addProperty("status", "approved");
        proof.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("verificationProofs").add(proof);
        boolean identity = type.equals("id_proof");
        verification(backend, id(user)).addProperty(identity ? "identityVerified" : "addressVerified", true);
        return message(null, identity ? "Thank you! Your proof of identity has been accepted and your identity is verified."
                : "Thank you! Your proof of address has been accepted and your address is verified.");
    }

    // ---- Payment details ----

    private static Map<String, Object> savePaymentDetails(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        String fullName = trimmed(fields.getOrDefault("fullName", ""));
        String paypalEmail = trimmed(fields.getOrDefault("paypalEmail", ""));
        if (fullName.isEmpty()) {
            return Backend.error("Please enter the account holder's full name.");
        }
        if (!EMAIL.matcher(paypalEmail).matches()) {
            return Backend.error("Please enter a valid PayPal email address.");
        }
        JsonObject details = element(backend, "paymentDetails", id(user));
        details.addProperty("fullName", fullName);
        details.addProperty("paypalEmail", paypalEmail);
        return message(details.deepCopy(), "Your payment details have been saved.");
    }

    // ---- Credit ----

    private static Map<String, Object> buyCredit(Backend backend, Map<String, String> fields) {
        JsonObject user = backend.user(fields);
        if (!"user".equals(string(user, "type"))) {
            return Backend.error("Only clients can buy credit.");
        }
        String sku = fields.getOrDefault("sku", "");
        JsonObject pack = null;
        for (JsonObject candidate : objects(backend, "creditPacks")) {
            if (!sku.isEmpty() && sku.equals(string(candidate, "sku"))) {
                pack = candidate;
            }
        }
        if (pack == null) {
            return Backend.error("Unknown credit pack " + sku + ".");
        }
        String token = fields.getOrDefault("purchaseToken", "");
        if (!token.startsWith(PURCHASE_TOKEN_PREFIX + sku + "-")) {
            return Backend.error("The purchase could not be verified.");
        }
        for (JsonObject purchase : objects(backend, "creditPurchases")) {
            if (token.equals(string(purchase, "purchaseToken"))) {
                return Backend.error("This purchase has already been credited.");
            }
        }
        double credit = number(pack, "credit");
        user.addProperty("balance", round(number(user, "balance") + credit));
        addCredit(backend, id(user), sku, credit, token, string(pack, "title"));
        return message(null, money(credit) + " has been added to your balance.");
    }

    private static void addCredit(Backend backend, int userId, String sku, double credit, String token, String description) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", backend.nextId("creditPurchases"));
        purchase.addProperty("userId", userId);
        purchase.addProperty("sku", sku);
        purchase.addProperty("credit", round(credit));
        purchase.addProperty("purchaseToken", token);
        purchase.addProperty("description", description);
        purchase.addProperty("date", LocalDateTime.now().format(MINUTE));
        backend.list("creditPurchases").add(purchase);
    }

    private static Map<String, Object> creditHistory(Backend backend, JsonObject user) {
        List<JsonObject> purchases = new ArrayList<>();
        for (JsonObject purchase : objects(backend, "creditPurchases")) {
            if (integer(purchase, "userId") == id(user)) {
                purchases.add(purchase);
            }
        }
        purchases.sort(Comparator.comparingInt((JsonObject p) -> integer(p, "id")).reversed());
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonObject purchase : purchases) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", integer(purchase, "id"));
            item.put("date", string(purchase, "date"));
            item.put("description", string(purchase, "description"));
            item.put("credit", number(purchase, "credit"));
            items.add(item);
        }
        return Backend.ok(items);
    }

    // ---- Bulk messages ----

    /**
     * One question to each advisor of "advisorIds" (comma-separated), each stored and charged at
     * that advisor's message cost by ChatEndpoints.storeQuestion. All or none: when the balance
     * can't pay the total, or one advisor refuses, nothing is sent or charged.
     */
    private static Map<String, Object> sendBulkMessages(Backend backend, Map<String, String> fields) {
        JsonObject client = backend.user(fields);
        if (!"user".equals(string(client, "type"))) {
            return Backend.error("Only clients can send messages to advisors.");
        }
        Set<Integer> advisorIds = new LinkedHashSet<>();
        for (String id : fields.getOrDefault("advisorIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                try {
                    advisorIds.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    return Backend.error("Unknown advisor " + id.trim() + ".");
                }
            }
        }
        if (advisorIds.isEmpty()) {
            return Backend.error("Please choose at least one advisor.");
        }
        String type = fields.getOrDefault("type", "text");
        String attachment = fields.get("attachment");
        if ("image".equals(type) && isEmpty(attachment) && !isEmpty(fields.get("imageId"))) {
            JsonObject photo = backend.byId("photoGallery", Backend.integer(fields, "imageId"));
            String name = fields.get("imageName");
            if (photo == null || (!isEmpty(name) && !name.equals(string(photo, "name")))) {
                return Backend.error("This photo is no longer in the gallery.");
            }
            // The same file and URL ChatEndpoints serves a stock photo's full size under.
            attachment = backend.putFile("gallery-" + integer(photo, "id") + "-480.png",
                    ChatEndpoints.png(string(photo, "color"), 480));
        }
        double total = 0;
        for (int advisorId : advisorIds) {
            JsonObject psychic = backend.byId("psychics", advisorId);
            if (psychic == null) {
                return Backend.error("Advisor not found.");
            }
            total += number(psychic, "messageCost");
        }
        double balance = number(client, "balance");
        if (balance < total) {
            return Backend.error("Your balance (" + money(balance) + ") is too low to send this message to "
                    + advisorIds.size() + " advisors (" + money(total) + "). Please buy credit.");
        }
        JsonArray messages = backend.list("messages");
        int stored = messages.size();
        try {
            for (int advisorId : advisorIds) {
                ChatEndpoints.storeQuestion(backend, client, advisorId, type, fields.get("message"), attachment);
            }
        } catch (IllegalArgumentException e) {
            while (messages.size() > stored) {
                messages.remove(messages.size() - 1);
            }
            client.addProperty("balance", balance);
            return Backend.error(e.getMessage());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sent", advisorIds.size());
        data.put("totalCost", round(total));
        data.put("balance", number(client, "balance"));
        return message(data, advisorIds.size() == 1 ? "Your message has been sent."
                : "Your message has been sent to " + advisorIds.size() + " advisors.");
    }

    // ---- Helpers ----

    /** The element of the named array whose "id" is the user's, made when there is none. */
    private static JsonObject element(Backend backend, String name, int userId) {
        JsonObject element = backend.byId(name, userId);
        if (element == null) {
            element = new JsonObject();
            element.addProperty("id", userId);
            backend.list(name).add(element);
        }
        return element;
    }

    private static List<JsonObject> objects(Backend backend, String name) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : backend.list(name)) {
            objects.add(element.getAsJsonObject());
        }
        return objects;
    }

    private static Map<String, Object> message(Object data, String message) {
        Map<String, Object> answer = Backend.ok(data);
        answer.put("message", message);
        return answer;
    }

    private static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    private static String trimmed(String text) {
        return text == null ? null : text.trim();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
