/*
 * Carries the specializations as a list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Specialization;

import java.util.List;

public class SpecializationListResponse extends BaseResponse {

    private List<Specialization> data;

    public List<Specialization> getData() {
        return data;
    }
}
