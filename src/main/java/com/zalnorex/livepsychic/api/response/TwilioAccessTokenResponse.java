/*
 * Carries an access token as a bare string in data.
 */
package com.zalnorex.livepsychic.api.response;

public class TwilioAccessTokenResponse extends BaseResponse {

    private String data;

    public String getData() {
        return data;
    }
}
