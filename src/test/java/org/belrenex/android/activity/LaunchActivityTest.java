/*
 * Robolectric tests of the launch screen's two paths. On a first start it imports a word list,
 * drops any stored SESSION_ID and starts the terms screen after five seconds of simulated time.
 * Once a credentials row exists, it instead starts the dictionary, either when the first sync
 * against a local test server ends or at once on a tap. All launching, waiting, clock moves and
 * reading of the next started screen go through AppHost helpers.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.time.Duration;

import android.content.ContentValues;
import android.view.MotionEvent;

import com.android.vending.billing.MarketBilling;

import dictionaryserver.DictionaryServer;

import java.net.URL;

import org.belrenex.android.AppHost;
import org.belrenex.android.BillingConstants;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * Reads the word column sorted by word_upper and returns 230 only when there are 230 rows and
	 * the first is "able"; any other state gives -1. The wait in the first test therefore passes
	 * only once the whole list is in and sorted as expected, not while the import is part done.
	 */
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
		// A session id is stored before launch so the test can show that a first start removes it.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putString("SESSION_ID", "old").commit();
		Activity launch = AppHost.launch();

		assertTrue(AppHost.runUntil(() -> wordCount() == 230, 10000));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).contains("SESSION_ID"));

		// Four simulated seconds start nothing. The fifth starts the terms screen and finishes the
		// launch screen, so the delay is at least four and at most five seconds of the advanced
		// clock.
		AppHost.advance(Duration.ofSeconds(4));
		assertEquals(null, AppHost.next(launch));
		AppHost.advance(Duration.ofSeconds(1));
		Activity terms = AppHost.next(launch);
		assertTrue(terms instanceof TermsActivity);
		assertTrue(launch.isFinishing());
	}

	/** A device registered in an earlier run: the server knows it and its credentials row is stored. */
	private static void registeredEarlier() throws Exception {
		// The request path carries the same name and password that are then stored locally, so
		// server and device agree on the account. The stream is opened and closed only to send the
		// request, and its reply is ignored.
		new URL("http://" + AppHost.app().getString(R.string.http_host) + ":" + AppHost.app().getString(R.string.http_port)
				+ "/register/k/i/v/a/earlier/secret/-/en/0").openStream().close();
		ContentValues user = new ContentValues();
		user.put("usr_name", "earlier");
		user.put("usr_psswd", "secret");
		AppHost.app().getContentResolver().insert(VocabUris.UserCredentialsUris.contentUri, user);
	}

	@Test
	public void laterStartChecksPremiumAndOpensDictionaryWhenFirstSyncEnds() throws Exception {
		DictionaryServer server = AppHost.startServer();
		try {
			registeredEarlier();
			Activity launch = AppHost.launch();
			// With a registered device nothing is started right after launch; the screen waits for
			// the sync.
			assertEquals(null, AppHost.next(launch));

			// The launch screen finishing is the sign that the first sync has ended and the next
			// screen was started.
			assertTrue(AppHost.runUntil(() -> launch.isFinishing(), 10000));
			Activity dictionary = AppHost.next(launch);
			assertTrue(dictionary instanceof DictionaryActivity);
			// A start through the sync path sets isShowLSU in the bundle passed to the dictionary.
			assertTrue(dictionary.getIntent().getBundleExtra("vocab_bundle").getBoolean("isShowLSU"));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).contains("SESSION_ID"));
			// Nothing is marked owned in billing here, so the premium flag stays off.
			assertFalse(LimitationHelper.isPremium(AppHost.app()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void laterStartOpensDictionaryAtOnceOnATap() throws Exception {
		// The row has only a name and no server is started, so this path must not wait on any
		// network reply before the tap acts.
		ContentValues user = new ContentValues();
		user.put("usr_name", "earlier");
		AppHost.app().getContentResolver().insert(VocabUris.UserCredentialsUris.contentUri, user);
		Activity launch = AppHost.launch();
		launch.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(AppHost.next(launch) instanceof DictionaryActivity);
		// A second tap starts nothing more, so only one dictionary screen is opened.
		launch.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(null, AppHost.next(launch));
	}

	@Test
	public void premiumBoughtEarlierIsRestoredFromTheStore() {
		// The premium item is marked owned in billing before launch, and launching alone must turn
		// the premium flag on.
		MarketBilling.setOwned(BillingConstants.PREMIUM_ITEM_ID);
		ContentValues user = new ContentValues();
		user.put("usr_name", "earlier");
		AppHost.app().getContentResolver().insert(VocabUris.UserCredentialsUris.contentUri, user);
		AppHost.launch();
		assertTrue(LimitationHelper.isPremium(AppHost.app()));
	}
}
