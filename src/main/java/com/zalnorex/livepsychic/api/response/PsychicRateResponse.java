/*
 * Carries an advisor's rate in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PsychicRate;

public class PsychicRateResponse extends BaseResponse {

    private PsychicRate data;

    public PsychicRate getData() {
        return data;
    }
}
