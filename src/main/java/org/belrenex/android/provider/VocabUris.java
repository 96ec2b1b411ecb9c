/*
 * Constant content URIs under the provider authority, grouped by table. Each base matches a table
 * code in VocabUriMatcher. Appending an id or a word gives the row or word form:
 * dictionary/worddetails plus an id gives 1009, and dictionary/word plus a word gives 1021.
 */
package org.belrenex.android.provider;

import android.net.Uri;

public interface VocabUris {


	public interface DictionaryUris {
		public static final Uri dictionaryUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/dictionary");
		public static final Uri wordUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/dictionary/word");
		/**
		 * Appending a word gives 1022, which runs the same query as the word URI.
		 */
		public static final Uri translationsUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/dictionary/translations");
	}


	public interface UserCredentialsUris
	{
		/**
		 * Appending a row id gives code 999, which the provider queries by _id.
		 */
		public static final Uri contentUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/user_credentials");
	}

		
	public interface StatRequestUris
	{
		/**
		 * This URI matches code 118, for which the provider has no case.
		 */
		public static final Uri contentUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/stat_request");
	}

	public interface WorddetailsUris
	{
		public static final Uri contentUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/worddetails");
		/**
		 * This base alone matches nothing; it needs a dictionary id appended to reach code 1009.
		 */
		public static final Uri dictionaryWorddetailsUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/dictionary/worddetails");
	}

	public interface TsUris
	{
		public static final Uri contentUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/ts");
	}
	
	public interface WebTransactionUris
	{
		/**
		 * Deletes and updates through this URI need an appended row id, since the provider reads
		 * the id from the second segment.
		 */
		public static final Uri contentUri = Uri.parse("content://org.belrenex.android.dictionary_en_id/web_transaction");
	}
	
}
