/*
 * Carries the user profile in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.UserProfile;

public class UserProfileResponse extends BaseResponse {

    private UserProfile data;

    public UserProfile getData() {
        return data;
    }
}
