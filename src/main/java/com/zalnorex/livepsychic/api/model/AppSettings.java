/*
 * Read-only holder of app-wide settings: a flag for Firebase screen views, the prompt text for a
 * client's important message, and whether live streaming charges clients coins and at what
 * whole-number rate.
 */
package com.zalnorex.livepsychic.api.model;

public class AppSettings {

    private boolean firebaseScreenViewEnabled;
    private String clientImportantMessagePrompt;
    private boolean liveStreamingPayClientEnabled;
    private int liveStreamingClientCoinsRate;

    public boolean isFirebaseScreenViewEnabled() {
        return firebaseScreenViewEnabled;
    }

    public String getClientImportantMessagePrompt() {
        return clientImportantMessagePrompt;
    }

    public boolean isLiveStreamingPayClientEnabled() {
        return liveStreamingPayClientEnabled;
    }

    public int getLiveStreamingClientCoinsRate() {
        return liveStreamingClientCoinsRate;
    }
}
