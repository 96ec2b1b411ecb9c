/*
 * Launches the app, prints each screen and the local word count, then follows the screens the app
 * opens, tapping Accept on TermsActivity only when asked to.
 */
package org.belrenex.android;

import android.app.Activity;
import android.database.Cursor;

import java.time.Duration;

import org.belrenex.android.activity.TermsActivity;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: the launcher opens LaunchActivity, the host runs what the app
 * starts, and each screen the app opens is printed. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Activity screen = AppHost.launch();
		System.out.println(AppHost.screen(screen));
		// Two seconds of real time let the start-up background work run before the words are
		// counted.
		AppHost.run(2000);
		Cursor words = AppHost.app().getContentResolver().query(VocabUris.DictionaryUris.dictionaryUri,
				new String[] { "_id" }, null, null, null);
		System.out.println("Words in the dictionary: " + words.getCount());
		words.close();
		// Moves the app's clock 5 s forward so messages posted with a delay run before the screens
		// are followed.
		AppHost.advance(Duration.ofSeconds(5));
		screen = follow(screen);
		// Boolean.getBoolean reads the system property accept, so the tap happens only when the
		// run sets -Daccept=true.
		if (Boolean.getBoolean("accept") && screen instanceof TermsActivity) {
			System.out.println("Tap Accept");
			screen.findViewById(R.id.btnAccept).performClick();
			Activity terms = screen;
			// Waits up to 10 s for the terms screen to finish or for any toast to appear,
			// whichever comes first.
			AppHost.runUntil(() -> terms.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 10000);
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			follow(screen);
		}
	}

	/** Prints each screen the given one opens, in turn; returns the last. */
	private static Activity follow(Activity screen) {
		Activity next;
		// Stops when a screen has started no further activity; each new screen gets 500 ms before
		// it is printed.
		while ((next = AppHost.next(screen)) != null) {
			screen = next;
			AppHost.run(500);
			System.out.println(AppHost.screen(screen));
		}
		return screen;
	}
}
