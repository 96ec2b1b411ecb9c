package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.belrenex.android.AppHost;
import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	private static int wordCount() {
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.DictionaryUris.dictionaryUri,
				new String[] { "word" }, null, null, "word_upper");
		int count = c.getCount();
		String first = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return count == 230 && "able".equals(first) ? count : -1;
	}

	@Test
	public void firstStartImportsWordListClearsSessionAndOpensTermsAfterFiveSeconds() {
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putString("SESSION_ID", "old").commit();
		Activity launch = AppHost.launch();

		assertTrue(AppHost.runUntil(() -> wordCount() == 230, 10000));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).contains("SESSION_ID"));

		AppHost.advance(Duration.ofSeconds(4));
		assertEquals(null, AppHost.next(launch));
		AppHost.advance(Duration.ofSeconds(1));
		Activity terms = AppHost.next(launch);
		assertTrue(terms instanceof TermsActivity);
		assertTrue(launch.isFinishing());
	}
}
