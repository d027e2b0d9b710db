package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics ({@code com.google.firebase:firebase-analytics}), which is not
 * served by the registries this build can reach. It has only the members the app calls
 * ({@code getInstance}, {@code logEvent}, {@code Param.SCREEN_NAME}, {@code Param.SCREEN_CLASS},
 * {@code Event.SCREEN_VIEW}, with the real string values). Nothing is sent or kept.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, while the real getInstance uses it to reach the app's
     * Firebase setup.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Does nothing. */
    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }
}
