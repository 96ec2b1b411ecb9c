/*
 * Imports word lists through DictionarySaver and counts the dictionary rows through the content
 * provider. The first import fills the table. Blank or whitespace-only lines and repeated words
 * are skipped, and a second import adds nothing once the table holds words.
 */
package org.belrenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.belrenex.android.AppHost;
import org.belrenex.android.provider.VocabUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VocabDbHelperTest {

	private static void importWords(String text) throws Exception {
		VocabDbHelper.DictionarySaver.importDictionary(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static int words() {
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.DictionaryUris.dictionaryUri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void wordListIsImportedOnceInBatchesSkippingBlankLinesAndRepeats() throws Exception {
		// The list opens with an empty line and a line of spaces, puts an empty line after each
		// word, and ends with a repeat of word7. Only the 1200 distinct words should be stored.
		StringBuilder list = new StringBuilder("\n  \n");
		for (int i = 0; i < 1200; i++) {
			list.append("word").append(i).append("\n\n");
		}
		list.append("word7\n");
		importWords(list.toString());
		assertEquals(1200, words());
		// Checking the last word catches an import that drops the final rows of the list.
		assertTrue(VocabDbHelper.hasWord("word1199"));

		importWords("another\n");
		assertEquals(1200, words());
	}
}
