/*
 * Checks only that the preferences screen starts and is not finishing straight away.
 */
package org.belrenex.android.preference;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.belrenex.android.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void preferencesScreenOpens() {
		Preferences preferences = AppHost.start(Preferences.class, new Intent(AppHost.app(), Preferences.class));
		assertFalse(preferences.isFinishing());
	}
}
