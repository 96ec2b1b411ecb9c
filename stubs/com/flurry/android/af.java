/*
 * Stand-in for the Flurry analytics SDK's event logger as this app was compiled against it
 * (obfuscated name). Not the real SDK: it records the events it is given and sends nothing.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class af {
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void a(String event) {
        events.add(event);
    }

    public static void a(String event, Map<String, String> parameters) {
        events.add(event + " " + parameters);
    }
}
