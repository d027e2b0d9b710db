/*
 * Read-only login response. The access token identifies the session, and type decides whether the
 * account acts on the client side or the advisor side.
 */
package com.zalnorex.livepsychic.api.model;

/** The session a login opens: its access token and the account it belongs to. */
public class LoginResult {

    private String accessToken;
    /**
     * A primitive int, so an unset id reads 0.
     */
    private int userId;
    /** "user" for a client, "operator" for an advisor. */
    private String type;
    private String email;

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }
}
