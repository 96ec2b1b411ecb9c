/*
 * Saves, restores and clears the Facebook access token in a private preferences file, so a session
 * can be resumed in a later run.
 */
package org.belrenex.android.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session token between runs.
 */
public class SessionStore {
	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";

	public static boolean save(Facebook session, Context context) {
		// commit writes synchronously and returns whether the write succeeded.
		return prefs(context).edit().putString(TOKEN, session.getAccessToken()).commit();
	}

	public static boolean restore(Facebook session, Context context) {
		// A missing token is set as null, and the session's own validity check then decides the
		// result.
		session.setAccessToken(prefs(context).getString(TOKEN, null));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
