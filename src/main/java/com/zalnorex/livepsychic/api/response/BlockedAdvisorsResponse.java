/*
 * Carries the blocked advisors in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.BlockedAdvisors;

public class BlockedAdvisorsResponse extends BaseResponse {

    private BlockedAdvisors data;

    public BlockedAdvisors getData() {
        return data;
    }
}
