/*
 * Exercises the content provider through a ContentResolver: the URIs its inserts return, updates
 * with a selection, deletes by row URI, the table whose rows it refuses to update, and the word
 * detail lookups by word id and by upper-case word. The first helper reads one column of the first
 * row, or null when the cursor is empty.
 */
package org.belrenex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.belrenex.android.AppHost;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.WordDetail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VocabProviderTest {
	private static final String BASE = "content://org.belrenex.android.dictionary_en_id/";
	private final ContentResolver resolver = AppHost.app().getContentResolver();

	private String first(Uri uri, String column) {
		Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
		// Returns null both for an empty result and for a null column value, and the delete check
		// relies on the empty case.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void tablesAndRowsAreQueriedInsertedUpdatedAndDeletedAsMapped() {
		ContentValues word = new ContentValues();
		word.put("word", "kite");
		word.put("word_upper", "KITE");
		Uri row = resolver.insert(VocabUris.DictionaryUris.dictionaryUri, word);
		// An insert returns the table URI with the new row id appended, under the provider's base
		// path.
		assertEquals(BASE + "dictionary/" + ContentUris.parseId(row), row.toString());
		assertEquals("kite", first(row, "word"));

		ContentValues user = new ContentValues();
		user.put("usr_name", "u");
		resolver.insert(VocabUris.UserCredentialsUris.contentUri, user);
		ContentValues email = new ContentValues();
		email.put("usr_email", "u@example.org");
		// An update with a selection returns how many rows matched: here the one credentials row
		// inserted above.
		assertEquals(1, resolver.update(VocabUris.UserCredentialsUris.contentUri, email, "usr_name=?", new String[] { "u" }));
		assertEquals("u@example.org", first(VocabUris.UserCredentialsUris.contentUri, "usr_email"));

		ContentValues transaction = new ContentValues();
		transaction.put("state", 0);
		Uri tr = resolver.insert(VocabUris.WebTransactionUris.contentUri, transaction);
		assertEquals(1, resolver.delete(tr, null, null));
		// After the delete, the row URI yields no rows, so first returns null.
		assertEquals(null, first(tr, "_id"));

		try {
			// Updating ts through the provider throws IllegalArgumentException, and the test fails
			// if no exception is thrown.
			resolver.update(VocabUris.TsUris.contentUri, email, null, null);
			fail("ts rows are not updated through the provider");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void wordDetailsAreJoinedByWordIdAndByUpperCaseWord() {
		WordDetail detail = new WordDetail();
		detail.setTranslationId(7L);
		detail.setLexemeId(7L);
		detail.setDictionaryId(1);
		detail.setBaseform("kite");
		detail.setTranslation("layang-layang");
		detail.setPartfspeech("noun");
		// Every text field is set, even when empty, so the stored detail has a value in each
		// column.
		detail.setDefinition("");
		detail.setInflection("");
		detail.setTranslationdefinition("");
		detail.setTranslationexample("");
		detail.setTranslationmeaning("");
		ReaderDictionary.TextItemLink link = new ReaderDictionary.TextItemLink();
		link.setWorddetails(java.util.Arrays.asList(detail));
		ReaderDictionary dictionary = new ReaderDictionary();
		dictionary.setTextItemWordInfo(java.util.Arrays.asList(link));
		DatabaseAccess.getInstance(AppHost.app()).run(db -> {
			// Links the detail to the word "Kite" inside DatabaseAccess.run. The lookup below then
			// finds the word's id by its lower-case form.
			VocabDbHelper.linkWordToReader(dictionary, db, "Kite");
			return null;
		});
		Long id = VocabDbHelper.findWordId(DatabaseAccess.getInstance(AppHost.app()).getReadableDatabase(), "kite");

		assertEquals("layang-layang", first(ContentUris.withAppendedId(VocabUris.WorddetailsUris.dictionaryWorddetailsUri, id), "translation"));
		// Lookup by word matches the upper-case value exactly: "KITE" finds the translation and
		// "kite" finds nothing.
		assertEquals("layang-layang", first(Uri.withAppendedPath(VocabUris.DictionaryUris.wordUri, "KITE"), "translation"));
		assertEquals(null, first(Uri.withAppendedPath(VocabUris.DictionaryUris.wordUri, "kite"), "translation"));
	}
}
