/*
 * Carries an advisor's status in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PsychicStatus;

public class PsychicStatusResponse extends BaseResponse {

    private PsychicStatus data;

    public PsychicStatus getData() {
        return data;
    }
}
