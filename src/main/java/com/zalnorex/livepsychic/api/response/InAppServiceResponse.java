/*
 * Carries the services as a list in data; the success flag and messages come from BaseResponse.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.InAppService;

import java.util.List;

/** An advisor's services for sale. */
public class InAppServiceResponse extends BaseResponse {

    private List<InAppService> data;

    public List<InAppService> getData() {
        return data;
    }
}
