/*
 * Tests the settings screen's font choice and its profile email save. The chosen font is stored,
 * shown again on reopening and applied at once to formatted word details, whose size is read
 * through detailsScale(). Saving an email needs a registered account and a running server. Without
 * them the save fails, says so in a toast and gives the button back.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import dictionaryserver.DictionaryServer;

import org.belrenex.android.AppHost;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.util.FontPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static SettingsActivity open() {
		return AppHost.start(SettingsActivity.class, new Intent(AppHost.app(), SettingsActivity.class));
	}

	private static float detailsScale() {
		// A minimal detail with only a translation is enough to get formatted text. The size
		// change of its first RelativeSizeSpan reflects the stored font choice, and at least one
		// such span must be present.
		WordDetail detail = new WordDetail();
		detail.setTranslation("air");
		Spanned text = (Spanned) FontPreferences.formatDetails("water", detail);
		return text.getSpans(0, text.length(), RelativeSizeSpan.class)[0].getSizeChange();
	}

	@Test
	public void fontChoiceIsStoredShownAgainAndUsedForDetails() {
		SettingsActivity settings = open();
		// Medium is the choice shown when nothing has been stored.
		assertEquals(R.id.rbFontMedium, ((RadioGroup) settings.findViewById(R.id.rgFontSettings)).getCheckedRadioButtonId());
		float medium = detailsScale();

		settings.findViewById(R.id.rbFontLarge).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ivFocusLargeFontBottomPlate).getVisibility());
		// The screen is finished and opened again, so the checked button must come from stored
		// state.
		settings.finish();

		SettingsActivity again = open();
		assertEquals(R.id.rbFontLarge, ((RadioGroup) again.findViewById(R.id.rgFontSettings)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, again.findViewById(R.id.ivFocusLargeFontBottomPlate).getVisibility());
		assertTrue(detailsScale() > medium);
		again.findViewById(R.id.rbFontSmall).performClick();
		// The scale changes on the click itself, with no reopening needed.
		assertTrue(detailsScale() < medium);
	}

	@Test
	public void saveThatCannotStartGivesTheButtonBackAndSaysSo() {
		// no account is registered yet, so no session can be had
		SettingsActivity settings = open();
		((EditText) settings.findViewById(R.id.etEmailField)).setText("user@example.org");
		settings.findViewById(R.id.btnEmailSubmit).performClick();
		// A save that can't start must re-enable the button and toast service_na.
		assertTrue(settings.findViewById(R.id.btnEmailSubmit).isEnabled());
		assertEquals(settings.getString(R.string.service_na), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileEmailIsSavedOnTheServerAndInTheCredentialsRow() {
		// The server is started and the device registered so a session can be had. Stopping the
		// server in finally keeps it from leaking into later tests.
		DictionaryServer server = AppHost.startServer();
		try {
			AppHost.registerDevice();
			SettingsActivity settings = open();
			((EditText) settings.findViewById(R.id.etEmailField)).setText("user@example.org");
			settings.findViewById(R.id.btnEmailSubmit).performClick();
			assertTrue(AppHost.runUntil(() -> settings.isFinishing(), 10000));
			Cursor c = AppHost.app().getContentResolver().query(VocabUris.UserCredentialsUris.contentUri, null, null, null, null);
			c.moveToFirst();
			assertEquals("user@example.org", c.getString(4));
			c.close();
		} finally {
			server.stop();
		}
	}
}
