/*
 * Carries one advisor profile in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PsychicProfile;

public class PsychicResponse extends BaseResponse {

    private PsychicProfile data;

    public PsychicProfile getData() {
        return data;
    }
}
