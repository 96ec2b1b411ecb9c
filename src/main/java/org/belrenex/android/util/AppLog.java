/*
 * Thin static wrappers over android.util.Log that always pass the tag Vocab.
 */
package org.belrenex.android.util;

import android.util.Log;

/**
 * The application's log, under one tag.
 */
public final class AppLog {
	private static final String TAG = "Vocab";

	private AppLog() {
	}

	/**
	 * Always true; only the debug and warn checks ask Log.isLoggable.
	 */
	public static boolean isEnabled() {
		return true;
	}

	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static boolean isWarnEnabled() {
		return Log.isLoggable(TAG, Log.WARN);
	}

	/**
	 * Logs whatever the level is set to; callers that want to skip building debug text check
	 * isDebugEnabled first.
	 */
	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(String msg, Throwable t) {
		Log.d(TAG, msg, t);
	}

	/**
	 * Logs at the same info level as info; the Throwable variant adds its stack trace.
	 */
	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void log(String msg, Throwable t) {
		Log.i(TAG, msg, t);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void warn(Throwable t) {
		Log.w(TAG, t);
	}

	public static void warn(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}

	/**
	 * The message is String.valueOf(t), so a null throwable logs "null"; logException writes the
	 * same output.
	 */
	public static void error(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void logException(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
