/*
 * Carries the important messages as a list in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ImportantMessage;

import java.util.List;

public class ImportantMessagesResponse extends BaseResponse {

    private List<ImportantMessage> data;

    public List<ImportantMessage> getData() {
        return data;
    }
}
