/*
 * Stand-in for the Flurry analytics agent. Not the real SDK: it records sessions and events and
 * sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static int openSessions;
    private static long continueSessionMillis;

    /**
     * The apiKey is ignored here; the real agent uses it to report the session to that Flurry
     * project.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static void setContinueSessionMillis(long millis) {
        continueSessionMillis = millis;
    }

    public static void logEvent(String event) {
        events.add(event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        events.add(event + " " + parameters);
    }
}
