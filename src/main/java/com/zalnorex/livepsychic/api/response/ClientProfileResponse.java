/*
 * Carries a client profile in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ClientProfile;

public class ClientProfileResponse extends BaseResponse {

    private ClientProfile data;

    public ClientProfile getData() {
        return data;
    }
}
