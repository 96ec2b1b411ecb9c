/*
 * Stand-in for the Google Analytics tracker as this app was compiled against it (obfuscated
 * name). Not the real SDK: it records page views and events, and dispatching clears them.
 */
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

public class l {
    private final List<String> pending = new ArrayList<String>();
    private final List<String> dispatched = new ArrayList<String>();

    public static l a() {
        return GoogleAnalyticsTracker.getInstance();
    }

    /** Page view. */
    public synchronized void a(String page) {
        pending.add("/" + page);
    }

    /** Event. */
    public synchronized void a(String category, String action, String label, int value) {
        pending.add(category + ":" + action + ":" + label + ":" + value);
    }

    /** Dispatches what was recorded. */
    public synchronized void b() {
        dispatched.addAll(pending);
        pending.clear();
    }
}
