/*
 * Drives the terms screen through the shared AppHost helpers and checks what each button leads to.
 * Accept registers the device, stores credentials and a session, and opens the dictionary. With no
 * server, accept shows a toast and enables both accept buttons again. Decline finishes the screen.
 * Only the first test starts a server and stops it in a finally block, so the other tests run with
 * nothing listening.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import dictionaryserver.DictionaryServer;

import org.belrenex.android.AppHost;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

	private static TermsActivity openTerms() {
		// Starts the screen through AppHost. The pause test instead builds it with Robolectric so
		// that it can step the lifecycle first.
		return AppHost.start(TermsActivity.class, new Intent(AppHost.app(), TermsActivity.class));
	}

	@Test
	public void acceptRegistersStoresCredentialsFetchesSessionAndOpensDictionary() {
		DictionaryServer server = AppHost.startServer();
		try {
			TermsActivity terms = openTerms();
			terms.findViewById(R.id.btnAccept).performClick();
			// A click on the top button disables the bottom one at once. Registration then runs in
			// the background, which is why the next step waits for the screen to finish.
			assertFalse(terms.findViewById(R.id.btnAcceptBottom).isEnabled());

			assertTrue(AppHost.runUntil(() -> terms.isFinishing(), 10000));
			Activity next = AppHost.next(terms);
			assertTrue(next instanceof DictionaryActivity);
			Cursor c = AppHost.app().getContentResolver().query(VocabUris.UserCredentialsUris.contentUri,
					null, null, null, null);
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// The single credentials row is read by column position, so a change to the table's
			// column order breaks these checks.
			assertTrue(c.getString(1).endsWith("vocab.android"));
			// a password of the device's own, not one that every device shares
			assertTrue(c.getString(2).length() >= 20);
			c.close();
			assertNotNull(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("SESSION_ID", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void acceptWithServerDownShowsToastAndEnablesButtons() {
		TermsActivity terms = openTerms();
		terms.findViewById(R.id.btnAcceptBottom).performClick();

		// No server is listening here, so the request fails. The wait ends when the top button is
		// enabled again, and the bottom button must be enabled too.
		assertTrue(AppHost.runUntil(() -> terms.findViewById(R.id.btnAccept).isEnabled(), 10000));
		assertTrue(terms.findViewById(R.id.btnAcceptBottom).isEnabled());
		assertEquals(terms.getString(R.string.service_na), ShadowToast.getTextOfLatestToast());
		assertFalse(terms.isFinishing());
	}

	@Test
	public void acceptFailingAfterAPauseClosesItsProgress() {
		ActivityController<TermsActivity> controller = Robolectric.buildActivity(TermsActivity.class,
				new Intent(AppHost.app(), TermsActivity.class)).setup();
		// Pausing and resuming before the click checks that the progress dialog shown after a
		// resume is still the one that gets dismissed when the request fails.
		TermsActivity terms = controller.pause().resume().get();
		terms.findViewById(R.id.btnAccept).performClick();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		assertTrue(AppHost.runUntil(() -> terms.findViewById(R.id.btnAccept).isEnabled(), 10000));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
	}

	@Test
	public void declineClosesTheScreen() {
		TermsActivity terms = openTerms();
		terms.findViewById(R.id.btnDecline).performClick();
		// Decline needs no wait: the screen is already finishing when the click returns.
		assertTrue(terms.isFinishing());
	}
}
