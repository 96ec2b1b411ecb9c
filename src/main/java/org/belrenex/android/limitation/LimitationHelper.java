/*
 * Keeps the premium flag and a counter of opened articles in the default shared preferences.
 * canAccessArticle both checks the counter and raises it, so each successful call uses up one free
 * article.
 */
package org.belrenex.android.limitation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The free version opens a limited number of articles; premium opens all.
 */
public final class LimitationHelper {
	public static final int FREE_ARTICLES = 5;
	private static final String PREMIUM = "PREMIUM";
	private static final String ARTICLES_OPENED = "ARTICLES_OPENED";

	private LimitationHelper() {
	}

	public static boolean isPremium(Context context) {
		return prefs(context).getBoolean(PREMIUM, false);
	}

	/**
	 * Set by BillingService alone, when the store reports the premium item as bought.
	 */
	public static void setPremium(Context context) {
		prefs(context).edit().putBoolean(PREMIUM, true).commit();
	}

	/**
	 * Counts one more article; false once the free version has opened its FREE_ARTICLES.
	 */
	public static synchronized boolean canAccessArticle(Context context) {
		// For premium users the method returns before the counter is read, so their count never
		// changes.
		if (isPremium(context)) {
			return true;
		}
		SharedPreferences prefs = prefs(context);
		int opened = prefs.getInt(ARTICLES_OPENED, 0);
		if (opened >= FREE_ARTICLES) {
			return false;
		}
		prefs.edit().putInt(ARTICLES_OPENED, opened + 1).commit();
		return true;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
