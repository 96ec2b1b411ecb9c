/*
 * Opens the translation screen for words from the bundled dictionary and checks the rows, buttons
 * and limits the device sees. Every test runs with a registered device from the rule, and the
 * dictionary is imported before each test. The rows helper turns the list into text: each header
 * as "# baseform" and each translation as "translation (part of speech)". The test expects these
 * translations to come from the server. Screens are opened either from the dictionary list or
 * directly with the same bundle that the dictionary screen passes on.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.provider.DatabaseAccess;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest {
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();

	@Before
	public void setUp() throws Exception {
		// Fills the word table from the raw resource, so findWordId and the dictionary list have
		// rows to work with.
		VocabDbHelper.DictionarySaver.importDictionary(AppHost.app().getResources().openRawResource(R.raw.lingv));
	}

	private static TranslationActivity open(String word) {
		SQLiteDatabase db = DatabaseAccess.getInstance(AppHost.app()).getReadableDatabase();
		Bundle bundle = new Bundle();
		bundle.putString("word", word);
		// The screen gets both the word and its row id. findWordId reads the same database that
		// the import filled.
		bundle.putLong("wordId", VocabDbHelper.findWordId(db, word));
		Intent intent = new Intent(AppHost.app(), TranslationActivity.class).putExtra("vocab_bundle", bundle);
		return AppHost.start(TranslationActivity.class, intent);
	}

	/** The rows: headers as "# baseform", translations as "translation (part of speech)". */
	private static String rows(TranslationActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.translationList);
		// The wait result is ignored, so on a timeout this returns an empty string and the
		// caller's equality check fails instead.
		AppHost.runUntil(() -> list.getAdapter().getCount() > 0, 10000);
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A header row is told apart from a translation row only by whether it has a
			// tvBaseform view.
			TextView header = (TextView) row.findViewById(R.id.tvBaseform);
			if (header != null) {
				sb.append("# ").append(header.getText()).append('\n');
			} else {
				sb.append(((TextView) row.findViewById(R.id.tvTranslation)).getText()).append(" (")
						.append(((TextView) row.findViewById(R.id.tvPartOfSpeech)).getText()).append(")\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void tappedWordShowsItsTranslationsFetchedFromTheServerUnderBaseForms() {
		DictionaryActivity dictionary = AppHost.start(DictionaryActivity.class, new Intent(AppHost.app(), DictionaryActivity.class));
		ListView words = (ListView) dictionary.findViewById(R.id.dictionaryList);
		AppHost.runUntil(() -> words.getAdapter().getCount() > 0, 5000);
		// Position 45 of the imported list must be the word that the title check below expects, so
		// a change to the imported word list moves this tap.
		View row = words.getAdapter().getView(45, null, words);
		words.performItemClick(row, 45, words.getAdapter().getItemId(45));
		TranslationActivity translation = (TranslationActivity) AppHost.next(dictionary);
		ListView list = (ListView) translation.findViewById(R.id.translationList);
		assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() > 0, 10000));

		assertEquals("book", ((TextView) translation.findViewById(R.id.tvTranslationActivityTitle)).getText().toString());
		// One header, then that base form's translations in server order, for example "buku
		// (noun)" and then "memesan (verb)".
		assertEquals("# book\nbuku (noun)\nmemesan (verb)\n", rows(translation));

		translation.findViewById(R.id.btnGoogle).performClick();
		// Each search button starts an ACTION_VIEW intent whose query carries the word shown in
		// the title.
		Intent google = shadowOf(translation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, google.getAction());
		assertEquals("http://www.google.com/pda/search?q=book", google.getDataString());
		translation.findViewById(R.id.btnWiki).performClick();
		assertEquals("http://en.m.wikipedia.org/wiki?search=book&go=Go",
				shadowOf(translation).getNextStartedActivity().getDataString());
	}

	@Test
	public void translationsOfSeveralBaseFormsGetAHeaderEach() {
		// "left" is a base form and an inflection of "leave"
		VocabDbHelper.insertWordIfMissing(DatabaseAccess.getInstance(AppHost.app()).getWritableDatabase(), "left");
		// Each base form gets its own header followed by its own translations, so the two headers
		// here each sit above one row.
		assertEquals("# left\nkiri (adjective)\n# leave\nmeninggalkan (verb)\n", rows(open("left")));
	}

	@Test
	public void addButtonStoresOneExerciseRowPerModeAndDisablesItself() {
		TranslationActivity translation = open("water");
		ListView list = (ListView) translation.findViewById(R.id.translationList);
		AppHost.runUntil(() -> list.getAdapter().getCount() > 0, 10000);
		// Position 0 is the header, so position 1 is the first translation.
		View row = list.getAdapter().getView(1, null, list);
		View add = row.findViewById(R.id.add_word_btn);
		assertTrue(add.isEnabled());
		add.performClick();

		assertFalse(add.isEnabled());
		assertEquals(translation.getString(R.string.reader_word_is_added_message, "water"), ShadowToast.getTextOfLatestToast());
		// One saved translation yields three rows in ts for its lexeme, one for each exercise
		// mode.
		assertEquals(3, AppHost.app().getContentResolver().query(
				org.belrenex.android.provider.VocabUris.TsUris.contentUri, null, "lex_id=104", null, null).getCount());
		// a row drawn again for a saved translation starts disabled
		assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.add_word_btn).isEnabled());
		// Row 2 stays enabled, so the disabled state belongs to the saved translation and not to
		// the whole list.
		assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.add_word_btn).isEnabled());
	}

	@Test
	public void articlePastTheFreeFiveAsksToBuyAndTheStoreAnswersUnpaid() {
		// Uses up the free quota, so the article opened next is past it.
		for (int i = 0; i < LimitationHelper.FREE_ARTICLES; i++) {
			assertTrue(LimitationHelper.canAccessArticle(AppHost.app()));
		}
		TranslationActivity translation = open("house");
		String limit = translation.getString(R.string.reader_limitation_popup_content, 5);
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& limit.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		// The store answers unpaid, so the screen closes without premium and without loading any
		// translations. AppHost.run gives that answer time to arrive.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		assertTrue(translation.isFinishing());
		assertFalse(LimitationHelper.isPremium(AppHost.app()));
		assertEquals(0, ((ListView) translation.findViewById(R.id.translationList)).getAdapter().getCount());
	}
}
