/*
 * Stores the session in a SharedPreferences file: the access token whose presence means logged in,
 * the role from login, the email, and counters and flags under keys the callers choose. Writes use
 * apply, so they reach memory at once and disk later. The account row itself lives in Sugar ORM
 * rather than here.
 */
package com.zalnorex.livepsychic.shared;

import android.content.SharedPreferences;

import com.zalnorex.livepsychic.model.UserDataTable;

public class UserPreferences {

    private static final String ACCESS_TOKEN = "accessToken";
    private static final String USER_TYPE = "userType";
    private static final String OPERATOR = "operator";

    private final SharedPreferences preferences;

    public UserPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Saving null removes the key, and isLoggedIn then turns false.
     */
    public void saveAccessToken(String token) {
        preferences.edit().putString(ACCESS_TOKEN, token).apply();
    }

    public String restoreAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public boolean isLoggedIn() {
        // Only a missing token counts as logged out.
        return restoreAccessToken() != null;
    }

    /** Clients and logged-out visitors are users; advisors are operators. */
    public boolean isUser() {
        // With no type stored, as before any login, this is true.
        return !isOperator();
    }

    public boolean isOperator() {
        // The comparison puts the constant first, so a missing type (null) reads as not an
        // operator.
        return OPERATOR.equals(preferences.getString(USER_TYPE, null));
    }

    public UserDataTable getUserData() {
        // Returns the first Sugar ORM row of the user table, which is the account saved at login.
        return UserDataTable.first(UserDataTable.class);
    }

    public String restoreEmail() {
        return preferences.getString("email", null);
    }

    public String restoreGCMToken() {
        return preferences.getString("gcmToken", null);
    }

    public int restoreReferralStatementsCount() {
        return getInteger("referralStatementsCount");
    }

    public int restorePendingTestimonialsCount() {
        return getInteger("pendingTestimonialsCount");
    }

    public int restoreRefundRequestCount() {
        return getInteger("refundRequestCount");
    }

    public int getInteger(String key) {
        // A missing key reads as 0, so an unset counter reads as none.
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** The role the login answered: "user" for a client, "operator" for an advisor; null when logged out. */
    public void saveUserType(String type) {
        preferences.edit().putString(USER_TYPE, type).apply();
    }

    public void saveEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }

    public void saveInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
