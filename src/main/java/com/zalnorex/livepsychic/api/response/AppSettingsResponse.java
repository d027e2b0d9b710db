/*
 * Carries the app settings in data beside the inherited success flag and messages.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.AppSettings;

public class AppSettingsResponse extends BaseResponse {

    private AppSettings data;

    public AppSettings getData() {
        return data;
    }
}
