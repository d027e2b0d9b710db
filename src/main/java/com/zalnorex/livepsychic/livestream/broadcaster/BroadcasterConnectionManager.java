/*
 * Lazily created singleton with two ways to end an advisor's broadcast: a local disconnect, which
 * has nothing to close, and a server request that ends the broadcast for a user id.
 */
package com.zalnorex.livepsychic.livestream.broadcaster;

import android.util.Log;

import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.shared.App;

import rx.schedulers.Schedulers;

/**
 * The advisor's own live broadcast, as the call screen needs it: taking a call ends it. This
 * version has no broadcasting screen, so the device never holds a broadcast connection; ending a
 * broadcast is the backend's work.
 */
public class BroadcasterConnectionManager {

    private static final String TAG = "BroadcasterConnection";
    private static final String API_KEY = "YOUR_API_KEY";
    private static BroadcasterConnectionManager instance;

    private BroadcasterConnectionManager() {
    }

    /**
     * Synchronized, so callers on different threads get the same instance.
     */
    public static synchronized BroadcasterConnectionManager getInstance() {
        if (instance == null) {
            instance = new BroadcasterConnectionManager();
        }
        return instance;
    }

    /** Closes this device's broadcast connection; no broadcast is started in this version, so none is open. */
    public void disconnect() {
    }

    /** Tells the backend to end the user's broadcast, wherever it runs; the outcome is only logged. */
    public void forceDisconnect(int userId, String accessToken) {
        ((App) App.getContext()).getAppComponent().apiClient()
                .forceDisconnectBroadcast(API_KEY, ApiClient.version, accessToken, userId)
                .subscribeOn(Schedulers.newThread())
                .subscribe(response -> {
                    // The request runs on a new thread, and its Subscription is not kept, so it
                    // cannot be cancelled and continues after the caller moves on. A refusal and a
                    // network error are both only logged.
                    if (!response.isSuccess()) {
                        Log.w(TAG, "Broadcast not ended: " + response.getErrorMessage());
                    }
                }, e -> Log.w(TAG, "Broadcast not ended: " + e.getMessage()));
    }
}
