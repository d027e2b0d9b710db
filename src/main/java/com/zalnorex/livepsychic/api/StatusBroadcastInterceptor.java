/*
 * Checks each OkHttp response after the server answers and turns three status codes into app-wide
 * broadcasts, reading the login state only when a 401 arrives.
 */
package com.zalnorex.livepsychic.api;

import android.content.Context;
import android.content.Intent;

import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.shared.App;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tells the app about answers that concern the whole session rather than one call: HTTP 401 to a
 * logged-in account (its access token is no longer valid), 403 (the account may not use the app)
 * and 426 (this app version is no longer served). Each sends BaseActivity's broadcast, limited to
 * the app's package, and the call itself still fails as usual.
 */
public class StatusBroadcastInterceptor implements Interceptor {

    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_UPGRADE_REQUIRED = 426;

    private final Context context;

    public StatusBroadcastInterceptor(Context context) {
        // The 401 branch casts this stored context to App, so the app's Application class must be
        // App or that cast throws.
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The status is known only after the call completes, and an IOException from proceed
        // propagates with no broadcast sent.
        Response response = chain.proceed(chain.request());
        // Stays null for any other code, such as 200 or 500, so nothing is broadcast.
        String action = null;
        switch (response.code()) {
            case HTTP_UNAUTHORIZED:
                // Only a session can expire: a logged-out visitor's refused call ends nothing.
                if (((App) context).getAppComponent().userPreferences().isLoggedIn()) {
                    action = BaseActivity.BROADCAST_UNAUTHORIZED_ACTION;
                }
                break;
            case HTTP_FORBIDDEN:
                action = BaseActivity.BROADCAST_FORBIDDEN_ACTION;
                break;
            case HTTP_UPGRADE_REQUIRED:
                action = BaseActivity.BROADCAST_NEW_VERSION_ACTION;
                break;
        }
        if (action != null) {
            // Sent once per matching response, so three parallel calls answered with 403 send
            // three broadcasts.
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        }
        // The response is returned as received, body unread, so the caller still handles the error
        // itself.
        return response;
    }
}
