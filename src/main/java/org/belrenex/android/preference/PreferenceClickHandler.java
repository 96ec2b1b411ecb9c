/*
 * Preference click listener that returns false for every click, so the click is not marked handled
 * and the preference's default handling goes on.
 */
package org.belrenex.android.preference;

import android.app.Activity;
import android.preference.Preference;

/**
 * Click handler of the preference screen; a click on a preference is left to the preference.
 */
public class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
	private final Activity activity;

	public PreferenceClickHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
