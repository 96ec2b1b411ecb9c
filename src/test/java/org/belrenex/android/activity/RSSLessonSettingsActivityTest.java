/*
 * Tests the exercise settings screen reached from the dictionary's menu item Menu.FIRST + 3. Which
 * period, status and exercise choices it shows depends on the saved ts rows: their timestamp and
 * their learnt flag st_new. The tests also check the vocab_bundle filter that the lesson receives.
 * One test builds the screen with an ActivityController so that rows can change while it is
 * paused.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.LessonMode;
import org.belrenex.android.provider.DatabaseAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RSSLessonSettingsActivityTest {

	private static RSSLessonSettingsActivity openFromDictionaryMenu() {
		DictionaryActivity dictionary = AppHost.start(DictionaryActivity.class, new Intent(AppHost.app(), DictionaryActivity.class));
		shadowOf(dictionary).clickMenuItem(Menu.FIRST + 3);
		// The menu click must start the settings screen; AppHost.next returns it already created.
		return (RSSLessonSettingsActivity) AppHost.next(dictionary);
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void noSavedWordsShowsPopup() {
		DictionaryActivity dictionary = AppHost.start(DictionaryActivity.class, new Intent(AppHost.app(), DictionaryActivity.class));
		shadowOf(dictionary).clickMenuItem(Menu.FIRST + 3);
		// With no ts rows the menu item starts nothing and shows the "no lessons saved" popup
		// instead.
		assertEquals(null, AppHost.next(dictionary));
		assertEquals(dictionary.getString(R.string.popup_no_lessons_saved_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void wordsSavedTodayOfferEveryPeriodAndStartTheChosenLesson() {
		// One row saved just now makes Today the checked period, and the period, status and
		// spelling choices are all shown.
		VocabDbHelper.replaceTsForTranslation(104L);
		RSSLessonSettingsActivity settings = openFromDictionaryMenu();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbLessSettingsToday)).isChecked());
		assertEquals(View.VISIBLE, visibility(settings, R.id.rgLessSettingsPeriod));
		assertEquals(View.VISIBLE, visibility(settings, R.id.rlLessRgWord));
		assertEquals(View.VISIBLE, visibility(settings, R.id.btnLessSettingsSpelling));

		settings.findViewById(R.id.btnLessSettingsSpelling).performClick();
		Intent lesson = shadowOf(settings).getNextStartedActivity();
		assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
		Bundle filter = lesson.getBundleExtra("vocab_bundle");
		// The spelling button starts the lesson in fib mode.
		assertEquals((int) LessonMode.fib.getCode(), filter.getInt("TS_MODE"));
		assertTrue(filter.getBoolean("TS_STATUS_RANGE"));
		// the period checked is the one the lesson filters by
		assertTrue(filter.getLong("TS_DAY_RANGE") > System.currentTimeMillis() - 86400000L);
	}

	@Test
	public void optionsFollowWordsSavedWhileTheScreenWasAway() {
		VocabDbHelper.replaceTsForTranslation(104L);
		// The row is moved three days back and marked learnt, so it falls in the week but not
		// today, and no unlearnt word is left.
		DatabaseAccess.getInstance(AppHost.app()).getWritableDatabase().execSQL(
				"update ts set timestamp = ?, st_new = ?", new Object[] { System.currentTimeMillis() - 3 * 86400000L, 1 });
		DictionaryActivity dictionary = AppHost.start(DictionaryActivity.class, new Intent(AppHost.app(), DictionaryActivity.class));
		shadowOf(dictionary).clickMenuItem(Menu.FIRST + 3);
		// A controller is used instead of AppHost.start so that the test can pause and resume this
		// same screen later.
		ActivityController<RSSLessonSettingsActivity> controller = Robolectric.buildActivity(RSSLessonSettingsActivity.class,
				shadowOf(dictionary).getNextStartedActivity()).setup();
		RSSLessonSettingsActivity settings = controller.get();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbLessSettingsWeek)).isChecked());
		assertEquals(View.GONE, visibility(settings, R.id.rbLessSettingsToday));
		// only learnt words: the status choice is hidden and learnt exercises are offered
		assertEquals(View.GONE, visibility(settings, R.id.rlLessRgWord));
		assertEquals(View.VISIBLE, visibility(settings, R.id.btnLessSettingsPassive));

		VocabDbHelper.replaceTsForTranslation(112L);
		// Adding an unlearnt row saved now and then resuming must refresh the choices: Today shows
		// and is checked again, and the status choice returns.
		controller.pause().resume();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbLessSettingsToday)).isChecked());
		assertEquals(View.VISIBLE, visibility(settings, R.id.rbLessSettingsToday));
		assertEquals(View.VISIBLE, visibility(settings, R.id.rlLessRgWord));
	}

	@Test
	public void oldLearntWordsHideThePeriodAndStatusChoices() {
		VocabDbHelper.replaceTsForTranslation(104L);
		// A timestamp of 0 lies outside every period, and st_new 1 makes the row learnt.
		DatabaseAccess.getInstance(AppHost.app()).getWritableDatabase().execSQL(
				"update ts set timestamp = ?, st_new = ?", new Object[] { 0L, 1 });
		RSSLessonSettingsActivity settings = openFromDictionaryMenu();
		assertEquals(View.GONE, visibility(settings, R.id.rgLessSettingsPeriod));
		assertEquals(View.GONE, visibility(settings, R.id.rlLessRgWord));
		// learnt words only: every exercise is offered
		assertEquals(View.VISIBLE, visibility(settings, R.id.btnLessSettingsPassive));
		settings.findViewById(R.id.btnLessSettingsPassive).performClick();
		Bundle filter = shadowOf(settings).getNextStartedActivity().getBundleExtra("vocab_bundle");
		// With no period and learnt words only, the filter has day range 0 and status false.
		assertEquals(0L, filter.getLong("TS_DAY_RANGE"));
		assertEquals(false, filter.getBoolean("TS_STATUS_RANGE"));
	}
}
