/*
 * Drives the lesson screen through its flashcard (passive, active) and spelling (fib) modes over
 * saved translations 104 and 112, which show as water/air and dog/anjing. The tests check card
 * order, progress labels, the stored ts row of each card and the hint and details views. Each test
 * runs with a registered device and the rows prepared in setUp. It opens a lesson through
 * lesson(), drives it with taps or typed answers that advance the clock, and reads results back
 * through text() and stats().
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.LessonMode;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.VocabUris;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonActivityTest {
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();

	@Before
	public void setUp() {
		// Both translations are fetched and given ts rows. The wait covers both details and
		// AppHost.transactionsDone(), so the lesson never reads rows still being written.
		for (long id : new long[] { 104, 112 }) {
			ResourceSync.fetchResource(Uri.withAppendedPath(VocabUris.DictionaryUris.translationsUri, String.valueOf(id)), null);
			VocabDbHelper.replaceTsForTranslation(id);
		}
		assertTrue(AppHost.runUntil(() -> VocabDbHelper.findWordDetail(112L) != null && VocabDbHelper.findWordDetail(104L) != null
				&& AppHost.transactionsDone(), 10000));
	}

	private static LessonActivity lesson(LessonMode mode) {
		Bundle bundle = new Bundle();
		// These are the vocab_bundle keys the settings screen fills in (see
		// RSSLessonSettingsActivityTest). run(300) lets the new screen load its cards before any
		// assertion.
		bundle.putInt("TS_MODE", mode.getCode());
		bundle.putLong("TS_DAY_RANGE", 0);
		bundle.putBoolean("TS_STATUS_RANGE", true);
		LessonActivity lesson = AppHost.start(LessonActivity.class,
				new Intent(AppHost.app(), LessonActivity.class).putExtra("vocab_bundle", bundle));
		AppHost.run(300);
		return lesson;
	}

	private static String text(LessonActivity lesson, int id) {
		return ((TextView) lesson.findViewById(id)).getText().toString();
	}

	private static void tap(LessonActivity lesson, int id) {
		lesson.findViewById(id).performClick();
		// Two simulated seconds let the delayed updates that follow a click run before the test
		// reads views.
		AppHost.advance(Duration.ofSeconds(2));
	}

	private static void spell(EditText input, String answer) {
		input.setText(answer);
		// The Enter key is what submits the typed answer, not a button.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppHost.advance(Duration.ofSeconds(2));
	}

	/** The stored ts row of a translation in a mode: "st_new:st_c_value:st_view_count:TO_BE_SYNCED". */
	private static String stats(long translationId, LessonMode mode) {
		// The row is chosen by lex_id and mode code. moveToFirst's result is not checked, so each
		// call relies on the lesson having already created that row.
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.TsUris.contentUri,
				new String[] { "st_new", "st_c_value", "st_view_count", "TO_BE_SYNCED" },
				"lex_id=" + translationId + " and type=" + mode.getCode(), null, null);
		c.moveToFirst();
		String row = c.getInt(0) + ":" + c.getInt(1) + ":" + c.getInt(2) + ":" + c.getInt(3);
		c.close();
		return row;
	}

	@Test
	public void flashcardLessonFlipsMovesCardsStoresStatisticsAndEndsWhenAllKnown() {
		LessonActivity lesson = lesson(LessonMode.passive);
		assertEquals(lesson.getString(R.string.think_of_translation), text(lesson, R.id.tvCardTitleAskQuestion));
		assertEquals("water", text(lesson, R.id.CardTopMainText));
		// The answer buttons stay hidden until the card has been turned.
		assertEquals(View.INVISIBLE, lesson.findViewById(R.id.rlRightButton).getVisibility());

		tap(lesson, R.id.CardTopView);
		assertEquals(View.VISIBLE, lesson.findViewById(R.id.CardBackView).getVisibility());
		assertEquals("air", text(lesson, R.id.CardBackMainText));
		assertEquals(View.VISIBLE, lesson.findViewById(R.id.rlRightButton).getVisibility());

		// right at cValue 0: one checkbox, potential 6 -> 5, the card goes behind the other
		tap(lesson, R.id.lesson_rightButton);
		// Reading the row as st_new:st_c_value:st_view_count:TO_BE_SYNCED, water stays unlearnt at
		// cValue 1, with one view and a pending sync.
		assertEquals("0:1:1:1", stats(104, LessonMode.passive));
		assertEquals("dog", text(lesson, R.id.CardTopMainText));
		// Progress is (scale − potential) / scale with the fraction cut off: (6 − 5) / 6 = 16.7%,
		// shown as 16%.
		assertEquals("16%", text(lesson, R.id.lesson_progressLabelRight));
		assertEquals("2", text(lesson, R.id.lesson_wordsLeftLabel));

		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_iKnowItButton);
		assertEquals("1:3:1:1", stats(112, LessonMode.passive));
		assertEquals("1", text(lesson, R.id.lesson_learntLabel));
		assertEquals("water", text(lesson, R.id.CardTopMainText));

		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_iKnowItButton);
		// When the last unlearnt card is known, the lesson toasts and finishes itself.
		assertEquals(lesson.getString(R.string.flashcard_lesson_well_done), ShadowToast.getTextOfLatestToast());
		assertTrue(lesson.isFinishing());
	}

	@Test
	public void lessonWithNoCardsLeftShowsABlankCard() {
		// Marking every ts row learnt leaves nothing to ask, so the card is blank and progress is
		// 0%.
		DatabaseAccess.getInstance(AppHost.app()).getWritableDatabase().execSQL("update ts set st_new = ?", new Object[] { 1 });
		LessonActivity lesson = lesson(LessonMode.passive);
		assertEquals("", text(lesson, R.id.CardTopMainText));
		assertEquals("0%", text(lesson, R.id.lesson_progressLabelRight));
	}

	@Test
	public void wrongAnswerResetsTheCardAndWidensTheProgressScaleByItsPenalty() {
		DatabaseAccess.getInstance(AppHost.app()).getWritableDatabase().execSQL(
				"update ts set st_c_value = ? where lex_id = ? and type = ?", new Object[] { 2, 112, 1 });
		LessonActivity lesson = lesson(LessonMode.active);
		assertEquals(lesson.getString(R.string.think_of_english), text(lesson, R.id.tvCardTitleAskQuestion));
		assertEquals("air", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_rightButton);
		// water at cValue 1, dog at 2: potential 2 + 1 of 4
		assertEquals("25%", text(lesson, R.id.lesson_progressLabelRight));
		assertEquals("anjing", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_wrongButton);
		// dog back to cValue 0: potential 2 + 3, and its penalty of 2 widens the scale to 6
		assertEquals("0:0:1:1", stats(112, LessonMode.active));
		// Scale 6, potential 5: (6 − 5) / 6 cut off to 16%. So a wrong answer lowers progress even
		// though the scale grows.
		assertEquals("16%", text(lesson, R.id.lesson_progressLabelRight));
	}

	@Test
	public void knownCardsGoToTheEndAndOthersStayAheadOfThem() {
		// A third translation (106, house) gives three cards, so ordering between known and
		// unknown cards can be seen.
		ResourceSync.fetchResource(Uri.withAppendedPath(VocabUris.DictionaryUris.translationsUri, "106"), null);
		VocabDbHelper.replaceTsForTranslation(106L);
		assertTrue(AppHost.runUntil(() -> VocabDbHelper.findWordDetail(106L) != null && AppHost.transactionsDone(), 10000));
		LessonActivity lesson = lesson(LessonMode.passive);
		assertEquals("water", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		// Water is marked known and moves to the end, behind every unlearnt card.
		tap(lesson, R.id.lesson_iKnowItButton);
		assertEquals("dog", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_wrongButton);
		assertEquals("house", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		tap(lesson, R.id.lesson_rightButton);
		// house goes back behind dog but not behind the known water
		assertEquals("dog", text(lesson, R.id.CardTopMainText));
		assertEquals("1", text(lesson, R.id.lesson_learntLabel));
	}

	@Test
	public void spellingLessonChecksTheTypedAnswerAgainstTheBaseForm() {
		LessonActivity lesson = lesson(LessonMode.fib);
		assertEquals(lesson.getString(R.string.spell_english_for), text(lesson, R.id.tvCardTitleAskQuestion));
		assertEquals("air", text(lesson, R.id.CardTopMainText));
		assertEquals(View.INVISIBLE, lesson.findViewById(R.id.lesson_iKnowItButton).getVisibility());

		tap(lesson, R.id.CardTopView);
		EditText input = (EditText) lesson.findViewById(R.id.lesson_fibEditText);
		assertEquals(View.VISIBLE, input.getVisibility());
		// "Water" with a capital W is scored as right, as the stored row shows, so letter case is
		// ignored.
		spell(input, "Water");
		assertEquals(View.GONE, input.getVisibility());
		assertEquals(View.VISIBLE, lesson.findViewById(R.id.CardBackView).getVisibility());
		assertEquals("0:1:1:1", stats(104, LessonMode.fib));

		// Tapping the turned card moves on to the next one, which is dog asked by its Indonesian
		// side.
		tap(lesson, R.id.CardBackView);
		assertEquals("anjing", text(lesson, R.id.CardTopMainText));
		tap(lesson, R.id.CardTopView);
		// A wrong spelling resets dog's fib row to cValue 0.
		spell(input, "cat");
		assertEquals("0:0:1:1", stats(112, LessonMode.fib));
	}

	@Test
	public void hintOpensOnTheFirstLessonAndOnHelpAndDetailsSlideIn() {
		LessonActivity lesson = lesson(LessonMode.passive);
		// The hint opens by itself only on the first lesson; the second lesson shows none until
		// help is pressed.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		hint.dismiss();
		lesson.finish();

		LessonActivity second = lesson(LessonMode.passive);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		second.findViewById(R.id.lesson_helpButton).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		tap(second, R.id.lesson_detailsButton);
		// The details frame shows the word, part of speech, translation and definition, and the
		// button inside it hides the frame again.
		assertEquals(View.VISIBLE, second.findViewById(R.id.lesson_translation_frame).getVisibility());
		String details = text(second, R.id.lesson_translation_text);
		assertTrue(details, details.startsWith("water\nnoun\nair\nthe clear liquid"));
		tap(second, R.id.lesson_translation_details_btn);
		assertEquals(View.INVISIBLE, second.findViewById(R.id.lesson_translation_frame).getVisibility());
	}
}
