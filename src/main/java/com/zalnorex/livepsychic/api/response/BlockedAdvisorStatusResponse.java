/*
 * Carries one advisor's blocked status in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.BlockedAdvisorStatus;

public class BlockedAdvisorStatusResponse extends BaseResponse {

    private BlockedAdvisorStatus data;

    public BlockedAdvisorStatus getData() {
        return data;
    }
}
