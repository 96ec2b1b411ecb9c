/*
 * Drives DictionaryActivity against a running server with a registered device. The local list is
 * paged in windows of 100 rows by drags past its ends and filtered by typed prefixes. Enter looks
 * a word up on the server, and a sixth lookup raises the limitation popup. The helpers simulate
 * touch, typing and the search key, then pump the looper so the activity's async work lands before
 * the assertions.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.limitation.LimitationHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictionaryActivityTest {
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();
	private DictionaryActivity dictionary;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Each test imports the raw lingv word list first, so the list starts from a known
		// dictionary.
		VocabDbHelper.DictionarySaver.importDictionary(AppHost.app().getResources().openRawResource(R.raw.lingv));
		dictionary = AppHost.start(DictionaryActivity.class, new Intent(AppHost.app(), DictionaryActivity.class));
		list = (ListView) dictionary.findViewById(R.id.dictionaryList);
		// Waits up to 5 s for the first rows; the result is not checked here, and the count
		// assertions in the tests fail on an empty list.
		AppHost.runUntil(() -> list.getAdapter().getCount() > 0, 5000);
	}

	private String row(int position) {
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.word)).getText().toString();
	}

	private void drag(float fromY, float toY) {
		// Calls the activity's own scroll and touch listeners directly; going from 400 to 100
		// moves the finger up, and from 100 to 400 moves it down.
		dictionary.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		dictionary.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		dictionary.onTouch(list, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
		AppHost.run(300);
	}

	private void type(String text) {
		EditText search = (EditText) dictionary.findViewById(R.id.searchBox);
		search.setText(text);
		AppHost.run(300);
	}

	private void enter() {
		EditText search = (EditText) dictionary.findViewById(R.id.searchBox);
		// Fires IME_ACTION_SEARCH as the keyboard's search key would, without waiting.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private Activity nextScreen() {
		// peek leaves the recorded intent in place, so AppHost.next can then consume it and start
		// the screen.
		AppHost.runUntil(() -> shadowOf(dictionary).peekNextStartedActivity() != null, 10000);
		return AppHost.next(dictionary);
	}

	@Test
	public void listsLocalWordsInWindowsOfHundredAndFiltersByPrefix() throws Exception {
		// One word per line in file order, the same order the list rows follow in the assertions
		// below.
		String[] words = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/raw/lingv"))).split("\n");
		assertEquals(100, list.getAdapter().getCount());
		assertEquals("able", row(0));
		assertEquals("book", row(45));

		// a drag up past the last row turns to the next window, keeping the rows on screen
		list.setSelection(99);
		AppHost.run(100);
		int onScreen = list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1;
		drag(400, 100);
		// With 10 rows on screen, for example, the new window starts at word 90, so the rows that
		// were visible become rows 0 to 9.
		assertEquals(words[100 - onScreen], row(0));
		assertEquals(0, list.getFirstVisiblePosition());
		// and a drag down past the first row turns back
		drag(100, 400);
		assertEquals("able", row(0));
		// In that 10-row case, the first window comes back with position 90 at the top.
		assertEquals(100 - onScreen, list.getFirstVisiblePosition());

		// forward again, then a filter typed and cleared: the list starts over at the first
		// window, where a drag down at its first row turns nothing
		list.setSelection(99);
		AppHost.run(100);
		drag(400, 100);
		type("bo");
		// Six local words start with "bo", with "boat" first and "boy" last.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("boat", row(0));
		assertEquals("boy", row(5));
		type("");
		list.setSelection(0);
		AppHost.run(100);
		drag(100, 400);
		assertEquals("able", row(0));
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void enterLooksUpAWordOnTheServerAndOpensItsTranslation() {
		type("drank");
		// No local word starts with drank, so the list is empty and the lookup has to go to the
		// server.
		assertEquals(0, list.getAdapter().getCount());
		enter();
		Activity translation = nextScreen();
		assertTrue(translation instanceof TranslationActivity);
		assertEquals("drank", ((TextView) translation.findViewById(R.id.tvTranslationActivityTitle)).getText().toString());
		// The word looked up on the server is now stored locally.
		assertTrue(VocabDbHelper.hasWord("drank"));
	}

	@Test
	public void unknownWordShowsNotFoundToast() {
		type("zzzz");
		enter();
		assertTrue(AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(dictionary.getString(R.string.translation_not_found_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articlePastTheFreeFiveShowsUpgradePopupWhoseBuyStaysUnpaid() {
		// Five lookups use up the free count; the sixth, cats, gets the popup whose text is
		// formatted with 5.
		String[] words = { "books", "drank", "apples", "waters", "houses" };
		for (String word : words) {
			type(word);
			enter();
			assertTrue(nextScreen() instanceof TranslationActivity);
		}
		type("cats");
		enter();
		String limit = dictionary.getString(R.string.reader_limitation_popup_content, 5);
		// The popup appears asynchronously, so this waits for a dialog with that exact message
		// rather than for any dialog.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& limit.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(200);
		// Pressing Buy finishes the dictionary screen while the premium flag stays false.
		assertTrue(dictionary.isFinishing());
		assertEquals(false, LimitationHelper.isPremium(AppHost.app()));
	}
}
