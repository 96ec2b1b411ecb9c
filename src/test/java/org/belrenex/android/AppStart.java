package org.belrenex.android;

import android.app.Activity;
import android.database.Cursor;

import java.time.Duration;

import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		AppHost.run(2000);
		Cursor words = AppHost.app().getContentResolver().query(VocabUris.DictionaryUris.dictionaryUri,
				new String[] { "_id" }, null, null, null);
		System.out.println("Words in the dictionary: " + words.getCount());
		words.close();
		AppHost.advance(Duration.ofSeconds(5));
		Activity next;
		while ((next = AppHost.next(screen)) != null) {
			screen = next;
			AppHost.run(500);
			System.out.println(AppHost.screen(screen));
		}
	}
}
