/*
 * Stand-in for the Google Analytics tracker. Not the real SDK: it records the session, page views
 * and events it is given and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker extends l {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
    private boolean sessionOpen;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public synchronized void startNewSession(Context context) {
        sessionOpen = true;
    }

    public synchronized void stopSession() {
        b();
        sessionOpen = false;
    }

    public void trackPageView(String page) {
        a(page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        a(category, action, label, value);
    }
}
