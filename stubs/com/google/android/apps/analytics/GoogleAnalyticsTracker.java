/*
 * Stand-in for the Google Analytics tracker. Not the real SDK: it records the session, page views
 * and events it is given, and dispatching clears them; it sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
    private final List<String> pending = new ArrayList<String>();
    private final List<String> dispatched = new ArrayList<String>();
    private boolean sessionOpen;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Takes no account id; the SDK's startNewSession takes the account id as well as the context.
     */
    public synchronized void startNewSession(Context context) {
        sessionOpen = true;
    }

    public synchronized void stopSession() {
        dispatch();
        sessionOpen = false;
    }

    public synchronized void trackPageView(String page) {
        pending.add("/" + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        pending.add(category + ":" + action + ":" + label + ":" + value);
    }

    /** Dispatches what was recorded. */
    public synchronized boolean dispatch() {
        dispatched.addAll(pending);
        pending.clear();
        return true;
    }
}
