/*
 * Keeps the server session id in the default shared preferences under SESSION_ID. getSessionId
 * returns the kept id, or logs in with the last stored credentials row. login writes the id after
 * every successful login, so recoverAccount also replaces the kept id with the other account's.
 * clearSession removes the id, so the next getSessionId logs in again.
 */
package org.belrenex.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BindingParser;

/**
 * Server sessions: a session id is got by logging in with the stored credentials and kept until
 * it is renewed or cleared.
 */
public class SessionManager {
	private static final String SESSION_ID = "SESSION_ID";

	public static void clearSession(Context context) {
		// commit() writes at once, so a getSessionId call made after this returns already finds no
		// kept id and logs in.
		prefs(context).edit().remove(SESSION_ID).commit();
	}

	/**
	 * The kept session id, or a new one when renew is set or none is kept.
	 */
	public synchronized String getSessionId(Context context, boolean renew) throws ServiceException {
		String sessionId = prefs(context).getString(SESSION_ID, null);
		if (sessionId == null || renew) {
			Cursor cursor = context.getContentResolver().query(VocabUris.UserCredentialsUris.contentUri,
					new String[] { "usr_name", "usr_psswd" }, null, null, null);
			try {
				// Uses the last row when several exist; with no row at all it fails with
				// ServiceException instead of logging in.
				if (!cursor.moveToLast()) {
					throw new ServiceException(R.string.service_na);
				}
				sessionId = login(context, cursor.getString(0), cursor.getString(1)).getSessionId();
			} finally {
				cursor.close();
			}
		}
		return sessionId;
	}

	/**
	 * Logs in with another account's credentials. Returns the account's email on success,
	 * "error:" and the message on a server refusal, and null when the server cannot be reached.
	 */
	public String recoverAccount(String userName, String password, Context context) {
		try {
			String email = login(context, userName, password).getEmail();
			// An empty string, not null, for a missing email, so null keeps meaning only that the
			// server was not reached.
			return email == null ? "" : email;
		} catch (ServiceException e) {
			if (e.getErrorCode() == null) {
				return null;
			}
			return "error:" + context.getString(e.getMessageResId());
		}
	}

	private SessionResponse login(Context context, String userName, String password) throws ServiceException {
		// The credentials are put into the URL through the session_service format string, and the
		// parsed session id is stored before the response is returned.
		String url = context.getString(R.string.session_service, userName, password);
		SessionResponse response = BindingParser.parse(
				VocabApplication.getInstance().getHttpClient().getStream(url, context), SessionResponse.class);
		prefs(context).edit().putString(SESSION_ID, response.getSessionId()).commit();
		return response;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Login answer.
	 */
	public static class SessionResponse extends AbstractResponse {
		private String sessionId;
		private String email;

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}
}
