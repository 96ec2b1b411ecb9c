/*
 * Checks that each main screen's options menu offers the other screens and never the screen
 * itself. The menu is built into a RoboMenu, every item is selected in turn, and each selection is
 * recorded as its title with the short class name of the screen it started.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.VocabDbHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** The menu's titles, and for each the screen its selection opens. */
	private static String menu(Activity activity) {
		// Each item must start a screen: a null next intent would throw here. The regex strips
		// everything up to the last dot, so ".activity.MoreActivity" becomes "MoreActivity", and
		// entries join as "More>MoreActivity Exercises>…".
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			activity.onOptionsItemSelected(menu.getItem(i));
			Intent next = shadowOf(activity).getNextStartedActivity();
			sb.append(menu.getItem(i).getTitle()).append('>')
					.append(next.getComponent().getShortClassName().replaceAll(".*\\.", "")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void eachScreenOffersTheOtherScreens() {
		// A saved ts row is needed so the exercises item starts the settings screen rather than
		// the "no lessons saved" popup. The word extra gives the translation screen something to
		// show.
		VocabDbHelper.replaceTsForTranslation(104L);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("word", "water");
		intent.putExtra("vocab_bundle", bundle);
		assertEquals("More>MoreActivity Exercises>RSSLessonSettingsActivity",
				menu(AppHost.start(DictionaryActivity.class, intent)));
		assertEquals("More>MoreActivity Dictionary>DictionaryActivity Exercises>RSSLessonSettingsActivity",
				menu(AppHost.start(TranslationActivity.class, intent)));
		assertEquals("More>MoreActivity Dictionary>DictionaryActivity",
				menu(AppHost.start(RSSLessonSettingsActivity.class, intent)));
		assertEquals("Dictionary>DictionaryActivity Exercises>RSSLessonSettingsActivity",
				menu(AppHost.start(MoreActivity.class, intent)));
	}
}
