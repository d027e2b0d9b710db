package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics ({@code com.google.firebase:firebase-analytics}), which is not
 * served by the registries this build can reach. It has only the members the app calls
 * ({@code getInstance}, {@code logEvent}, {@code Param.SCREEN_NAME}, {@code Param.SCREEN_CLASS},
 * {@code Event.SCREEN_VIEW}, with the real string values). Nothing is sent anywhere: the last
 * {@value #KEPT_EVENTS} events stay in memory, where tests read them with {@link #getLoggedEvents()}.
 */
public final class FirebaseAnalytics {

    private static final int KEPT_EVENTS = 100;
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Keeps the event (name and a copy of its parameters); the oldest goes past 100 events. */
    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(Pair.create(name, params == null ? null : new Bundle(params)));
            if (events.size() > KEPT_EVENTS) {
                events.remove(0);
            }
        }
    }

    /** Not in the real API: the events logged so far, oldest first (for tests). */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }
}
