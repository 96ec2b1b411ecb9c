/*
 * Keeps one Tracker in a static field and counts open screens under its lock: startSession starts
 * the analytics session when the count goes from 0 to 1, and stopSession stops it when the count
 * returns to 0.
 */
package org.belrenex.android.util;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Analytics session shared by the screens: the first open screen starts it, the last one closed
 * stops it.
 */
public final class Tracker {
	private static Tracker instance;
	private final Application application;
	private int openScreens;

	private Tracker(Application application) {
		this.application = application;
	}

	/**
	 * Only the first call's application is kept and later arguments are ignored; current() returns
	 * null until this has run.
	 */
	public static synchronized Tracker getInstance(Application application) {
		if (instance == null) {
			instance = new Tracker(application);
		}
		return instance;
	}

	public static synchronized Tracker current() {
		return instance;
	}

	public synchronized void startSession() {
		if (openScreens++ == 0) {
			GoogleAnalyticsTracker.getInstance().startNewSession(application);
		}
	}

	public synchronized void stopSession() {
		// The openScreens > 0 test keeps an extra stop at zero from driving the count negative.
		if (openScreens > 0 && --openScreens == 0) {
			GoogleAnalyticsTracker.getInstance().stopSession();
		}
	}
}
