/*
 * Carries the login result in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.LoginResult;

public class LoginResponse extends BaseResponse {

    private LoginResult data;

    public LoginResult getData() {
        return data;
    }
}
