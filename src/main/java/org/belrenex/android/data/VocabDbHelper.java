/*
 * Reads and writes the local SQLite store behind the vocabulary app: the "ts" exercise rows with
 * their sync flags, the "dictionary" word list, "worddetails" with their link table, and stored
 * user credentials. Reads pass a query cursor to readFirst/readList, which move to the first row,
 * map rows into the requested class through DefaultRowMapper and EntityBinder, then close the
 * cursor; an empty result gives null, not an empty list. Writes either run as DatabaseOperation
 * callbacks on the DatabaseAccess singleton or use a database handle the caller passes in. Sync
 * state lives in two flags: TO_BE_ADDED marks locally created rows awaiting server ids
 * (findPendingExercises, then markCreatedTs), and TO_BE_SYNCED marks changed stats (updateStats
 * sets it, buildStatisticsRequest collects, markStatsSynced clears). DictionarySaver bulk-loads a
 * word list once, in batched transactions.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.model.LessonMode;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TsItem;
import org.belrenex.android.model.User;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.util.TextFormatter;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.DatabaseOperation;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateResponse;

public class VocabDbHelper {

	/**
	 * DefaultRowMapper has no fields, so this one instance serves every read in the class.
	 */
	private static final DefaultRowMapper defaultMapper = new DefaultRowMapper();

	public static final String[] WORD_PROJECTION = new String[] {
			"_id", "word" };

	/**
	 * Asks the ContentResolver for just the _id column and reports whether at least one row came
	 * back; the cursor is closed before returning.
	 */
	public static boolean exists(Uri uri) {
		boolean result;
		final ContentResolver cr = VocabApplication.getInstance()
				.getContentResolver();
		final Cursor c = cr.query(uri, new String[] { "_id" },
				null, null, null);
		result = c.moveToFirst();
		c.close();
		return result;
	}

	/**
	 * Maps only the first row with the default mapper and always closes the cursor; a null or
	 * empty cursor yields null.
	 */
	public static <T> T readFirst(Cursor cursor, Class<T> resultClass) {
		return readFirstWith(cursor, defaultMapper, resultClass);
	}

	// Cursor Reader
	private static <T> T readFirstWith(Cursor cursor, RowMapper processor,
			Class<T> resultClass) {
		// A null cursor has nothing to close, so it returns straight away.
		if (cursor == null) {
			return null;
		}
		// An empty cursor is closed here because the finally block below is not yet in effect.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Rows after the first are ignored; the finally block closes the cursor even if
			// mapping throws.
			return processor.readFirst(cursor, resultClass);

		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns null rather than an empty list when the cursor has no rows, so callers must test for
	 * null or, as loadWordDetails does, substitute an empty list.
	 */
	public static <T> List<T> readList(Cursor cursor, Class<T> resultClass) {
		return readListWith(cursor, defaultMapper, resultClass);
	}

	private static <T> List<T> readListWith(Cursor cursor, RowMapper processor,
			Class<T> resultClass) {
		// The cursor must not be null here; an empty one is closed and reported as null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		try {
			// The mapper walks every row by position; the cursor is closed afterwards whatever
			// happens.
			return processor.readList(cursor, resultClass);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes new stats for one ts row, found by local _id, and sets TO_BE_SYNCED so
	 * buildStatisticsRequest will send it. The c value is capped at 3: 5 is stored as 3, 2 stays
	 * 2. cvalue must be non-null because it is unboxed.
	 */
	public static void updateStats(final Long tsId, final Integer cvalue,
			final Integer viewcount, final Integer status) {
		DatabaseAccess.getInstance(VocabApplication.getInstance()).run(
				new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						ContentValues cv = new ContentValues();
						cv.put("st_c_value",
								Math.min(cvalue.intValue(), 3));
						cv.put("st_view_count",
								viewcount);
						cv.put("st_new", status);
						cv.put("TO_BE_SYNCED", 1);
						db.update("ts", cv,
								"_id=?",
								new String[] { String.valueOf(tsId) });
						return null;
					}
				});
	}

	/**
	 * Gathers every row flagged TO_BE_SYNCED, leaving out rows whose server_id is -1, and maps
	 * each into a request item. Returns null when nothing is pending so the caller can skip
	 * sending.
	 */
	public static StatisticsRequest buildStatisticsRequest() {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String where = "TO_BE_SYNCED= 1 and server_id <> -1";
		Cursor originCursor = storage.getReadableDatabase().query(
				"ts",
				new String[] { "server_id",
						"st_new",
						"st",
						"st_c_value",
						"st_view_count" }, where, null,
				null, null, null);
		List<StatisticsRequest.Items> items = readList(originCursor,
				StatisticsRequest.Items.class);
		// readList gives null for no rows, so both null and an empty list end in a null result.
		if (items != null && items.size() > 0) {
			StatisticsRequest request = new StatisticsRequest();
			request.setItems(items);
			return request;
		}
		return null;
	}

	/**
	 * Clears TO_BE_SYNCED on rows whose server_id equals each item's getTs value, for use after a
	 * request has been sent.
	 */
	public static void markStatsSynced(final StatisticsRequest req) {
		DatabaseAccess
				.getInstance(VocabApplication.getInstance())
				.run(new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						// Compiled once and reused; each bindLong replaces the previous item's
						// binding before execute.
						SQLiteStatement statement = db
								.compileStatement("update ts set TO_BE_SYNCED = 0 where server_id = ?");
						for (StatisticsRequest.Items item : req
								.getItems()) {
							statement.bindLong(1, item.getTs());
							statement.execute();
						}
						statement.close();
						return null;
					}
				});
	}

	/**
	 * For each created entry, clears TO_BE_ADDED and stores three server ids on the passive,
	 * active and fill-in-blank rows sharing that translation's lex_id. A null created list leaves
	 * the table untouched.
	 */
	public static void markCreatedTs(final TSCreateResponse createResponse) {
		DatabaseAccess
				.getInstance(VocabApplication.getInstance())
				.run(new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						if (createResponse.getCreated() != null) {
							for (TSCreateResponse.CreatedTSList item : createResponse
									.getCreated()) {
								// One ContentValues serves all three updates: TO_BE_ADDED=0 stays
								// in it and only server_id is overwritten between them, so each
								// row gets both changes.
								ContentValues cv = new ContentValues();
								cv.put("TO_BE_ADDED",
										0);
								cv.put("server_id",
										item.getDirect());
								db.update(
										"ts",
										cv,
										"lex_id=? and type=?",
										new String[] {
												String.valueOf(item
														.getTranslationId()),
												String.valueOf(LessonMode.passive
														.getCode()) });

								// The backward id goes to the active-mode row.
								cv.put("server_id",
										item.getBackward());
								db.update(
										"ts",
										cv,
										"lex_id=? and type=?",
										new String[] {
												String.valueOf(item
														.getTranslationId()),
												String.valueOf(LessonMode.active.getCode()) });

								// The fill-in-blank id goes to the fib-mode row.
								cv.put("server_id",
										item.getFillinblank());
								db.update(
										"ts",
										cv,
										"lex_id=? and type=?",
										new String[] {
												String.valueOf(item
														.getTranslationId()),
												String.valueOf(LessonMode.fib.getCode()) });
							}
						}
						return null;
					}
				});
	}

	/**
	 * Distinct query over all worddetails columns for one _id, mapped into a WordDetail; null when
	 * no row has that id.
	 */
	public static WordDetail findWordDetail(Long rowId) {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String selectionClause = "_id=?";
		String[] selectionArgs = { String.valueOf(rowId) };
		Cursor originCursor = storage.getReadableDatabase().query(true,
				"worddetails", null, selectionClause,
				selectionArgs, null, null, null, null);
		return readFirstWith(originCursor, defaultMapper, WordDetail.class);
	}

	/**
	 * Matches the word column with the word exactly as given, whereas findWordId matches on the
	 * upper-cased word_upper column.
	 */
	public static Boolean hasWord(String word) {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String selectionClause = "word=?";
		Cursor originCursor = storage.getReadableDatabase().query(
				"dictionary",
				new String[] { "_id" }, selectionClause,
				new String[] { word }, null, null, null, null);
		// The mapped _id is only tested for null.
		Long id = readFirstWith(originCursor, defaultMapper, Long.class);
		return id != null;
	}

	/**
	 * The lex id is written straight into the where clause; a null lex gives "lex_id=null", which
	 * matches no row in SQL, so the result is false.
	 */
	public static Boolean hasTsForLexeme(Long lex) {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String selectionClause = "lex_id="
				+ lex;
		Cursor originCursor = storage.getReadableDatabase().query(true,
				"ts",
				new String[] { "_id" }, selectionClause,
				null, null, null, null, null);
		Long id = readFirstWith(originCursor, defaultMapper, Long.class);
		return id != null;
	}

	/**
	 * Name and password are stored as given; the email column is filled only when an email is
	 * present, otherwise it keeps its column default.
	 */
	public static void insertUser(final User user) {
		DatabaseAccess.getInstance(VocabApplication.getInstance()).run(
				new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						ContentValues initValues = new ContentValues();
						initValues.put("usr_name",
								user.getName());
						initValues.put("usr_psswd",
								user.getPassword());
						if (user.getEmail() != null) {
							initValues.put(
									"usr_email",
									user.getEmail());
						}
						db.insert("user_credentials",
								null, initValues);
						return null;
					}
				});

	}

	/**
	 * True while any ts row still waits for server creation.
	 */
	public static Boolean hasPendingAdds() {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String selectionClause = "TO_BE_ADDED= 1";
		Cursor originCursor = storage.getReadableDatabase().query(true,
				"ts",
				new String[] { "_id" }, selectionClause,
				null, null, null, null, null);
		Long id = readFirst(originCursor, Long.class);
		return id != null;
	}

	/**
	 * Deletes every ts row of the translation, then inserts one fresh row per LessonMode flagged
	 * TO_BE_ADDED; the old rows' stats are lost, and server ids arrive later through
	 * markCreatedTs.
	 */
	public static void replaceTsForTranslation(final Long translationId) {
		DatabaseAccess.getInstance(VocabApplication.getInstance()).run(
				new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						db.delete(
								"ts",
								"lex_id=?",
								new String[] { String.valueOf(translationId) });
						// All rows of this batch share one timestamp, so findPendingExercises sees
						// one consistent lex_id and timestamp pair.
						Date date = new Date();
						long timestamp = date.getTime();

						ContentValues values = new ContentValues();
						values.put("lex_id", translationId);
						values.put("TO_BE_ADDED", 1);
						values.put("timestamp", timestamp);
						// The same ContentValues is reused, with only type changing between
						// inserts, giving one row per mode.
						for (LessonMode type : LessonMode.values()) {
							values.put("type", type.getCode());
							db.insert("ts", null,
									values);
						}
						return null;
					}
				});
	}

	/**
	 * Deletes every ts and user_credentials row whose _id exceeds -1; dictionary and word detail
	 * tables are kept.
	 */
	public static void clearUserData() {
		DatabaseAccess.getInstance(VocabApplication.getInstance()).run(
				new DatabaseOperation<Object>() {
					@Override
					public Object execute(SQLiteDatabase db) {
						db.delete("ts",
								"_id>?", new String[] {
										"-1" });
						db.delete(
								"user_credentials",
								"_id>?",
								new String[] { "-1" });
						return null;
					}
				});

	}

	/**
	 * Groups TO_BE_ADDED rows by lex_id, so each translation appears once with its lex_id and
	 * timestamp; rows made by replaceTsForTranslation share a timestamp, so grouping picks a
	 * consistent one. Null when nothing is pending.
	 */
	public static List<ExerciseReqInfo> findPendingExercises() {
		final DatabaseAccess storage = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		String selectionClause = "TO_BE_ADDED= 1";
		Cursor originCursor = storage.getReadableDatabase().query(
				"ts",
				new String[] { "lex_id",
						"timestamp" }, selectionClause, null, "lex_id",
				null, null, null);
		List<ExerciseReqInfo> infos = readList(originCursor,
				ExerciseReqInfo.class);
		return infos;
	}

	/**
	 * Distinct lex_id values, mapped to strings; null when the table is empty.
	 */
	public static List<String> listLexemeIds() {
		final DatabaseAccess database = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db.query(true, "ts",
				new String[] { "lex_id" }, null,
				null, null, null, null, null);
		List<String> result = VocabDbHelper.readList(cursor, String.class);
		return result;
	}

	public static boolean hasAnyTs() {
		final DatabaseAccess database = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db.query(true, "ts",
				new String[] { "_id" }, null, null,
				null, null, null, null);
		Long key = VocabDbHelper.readFirst(cursor, Long.class);
		return key != null;
	}

	/**
	 * Counts only rows strictly later than the date, compared in epoch milliseconds.
	 */
	public static boolean hasTsSince(Date date) {
		final DatabaseAccess database = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db.query(true, "ts",
				new String[] { "_id" },
				"timestamp>?",
				new String[] { String.valueOf(date.getTime()) }, null, null,
				null, null);
		Long key = VocabDbHelper.readFirst(cursor, Long.class);
		return key != null;
	}

	/**
	 * Looks for rows whose st_new is not 1, limited to one type when a mode is given; a null
	 * st_new fails the <> test in SQL and is not counted.
	 */
	public static boolean hasNewTs(LessonMode mode) {
		final DatabaseAccess database = DatabaseAccess
				.getInstance(VocabApplication.getInstance());
		SQLiteDatabase db = database.getReadableDatabase();
		String selection = "st_new<>1";
		String[] selArgs;
		if (mode != null) {
			selection += " and type=?";
			selArgs = new String[] { String.valueOf(mode.getCode()) };
		} else {
			selArgs = null;
		}
		Cursor cursor = db.query(true, "ts",
				new String[] { "_id" }, selection,
				selArgs, null, null, null, null);
		Long key = VocabDbHelper.readFirst(cursor, Long.class);
		return key != null;
	}

	/**
	 * hasWord reads through the shared readable database while the insert uses the passed db;
	 * "insert or ignore" silently drops a row that conflicts with a constraint.
	 */
	public static void insertWordIfMissing(SQLiteDatabase db, String word) {
		if (!hasWord(word)) {
			SQLiteStatement statement = db
					.compileStatement("insert or ignore into dictionary (word,word_upper) values(?,?) ");
			statement.bindString(1, word);
			statement.bindString(2, word.toUpperCase());
			statement.execute();
			statement.close();
		}
	}

	/**
	 * Bulk loader that fills the dictionary table from a word-per-line stream.
	 */
	public static class DictionarySaver {
		/**
		 * Does nothing if the dictionary already holds any row, so it loads only into an empty
		 * table. Words are inserted in transactions committed every 500 words.
		 */
		public static void importDictionary(final InputStream is)
				throws IOException {
			DatabaseAccess databaseManager = DatabaseAccess
					.getInstance(VocabApplication.getInstance());
			final SQLiteDatabase db = databaseManager.getWritableDatabase();

			if (!isDictionaryEmpty(db)) {
				AppLog.info("SaveDictionaryDBHelper: dictionary already saved.");
				return;
			}
			AppLog.debug("SaveDictionaryDBHelper: save dictionary begin...");

			WordLineReader it = new WordLineReader(is);

			// An empty or all-blank stream starts no transaction at all.
			if (it.hasNext()) {

				long count = 0;

				try {
					db.beginTransaction();
					AppLog.debug("SaveDictionaryDBHelper: begin transaction. count="
							+ count);

					while (it.hasNext()) {
						String word = it.next();

						// commit in batches of 500 words
						if (isBatchBoundary(count)) {
							// count is the number of words already inserted: at 500 the first 500
							// are committed before word 501 is inserted and a new transaction
							// opens; count 0 is excluded so nothing empty is committed at the
							// start.
							db.setTransactionSuccessful();
							db.endTransaction();
							AppLog.debug("SaveDictionaryDBHelper: end transaction. count="
									+ count);

							db.beginTransaction();
							AppLog.debug("SaveDictionaryDBHelper: begin transaction. count="
									+ count);
						}

						insertWord(db, word);
						count++;
					}
					// Marks the last partial batch successful; if an insert throws, this is
					// skipped and the finally block rolls back only the open batch, leaving
					// earlier batches committed.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					AppLog.debug("SaveDictionaryDBHelper: end transaction. count="
							+ count);
				}

			}
			AppLog.debug("SaveDictionaryDBHelper: dictionary saved success.");

		}

		/**
		 * LIMIT 1 fetches at most one row, so a count of 0 means the table is empty.
		 */
		private static boolean isDictionaryEmpty(SQLiteDatabase db) {
			Cursor cursor = null;
			try {
				cursor = db.query("dictionary",
						new String[] { "_id" }, null, null, null, null, null,
						"1");

				AppLog.debug("SaveDictionaryDBHelper: dictionary limit 1 count="
						+ cursor.getCount());
				return cursor.getCount() == 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * word_upper stores an upper-cased copy that findWordId searches on.
		 */
		private static void insertWord(SQLiteDatabase db, String word) {
			SQLiteStatement statement = db
					.compileStatement("insert or ignore into dictionary (word,word_upper) values(?,?) ");
			statement.bindString(1, word);
			statement.bindString(2, word.toUpperCase());
			statement.execute();
			statement.close();
		}

		/**
		 * True at 500, 1000, 1500; false at 0 and 499.
		 */
		private static boolean isBatchBoundary(long count) {
			return count > 0 && count % 500 == 0;
		}

		// Reads words line by line, skipping blank lines
		private static class WordLineReader {
			/**
			 * One-line look-ahead: holds the next word, or null at end of stream, so hasNext needs
			 * no read.
			 */
			private String currentWord = null;
			InputStreamReader reader = null;
			BufferedReader bufferedReader = null;

			public WordLineReader(final InputStream is) throws IOException {
				openStream(is);
			}

			private void openStream(final InputStream is) throws IOException {
				reader = new InputStreamReader(is);
				bufferedReader = new BufferedReader(reader);
				// Primes the look-ahead, so hasNext is false at once for an empty or all-blank
				// stream.
				currentWord = readNonBlankLine();
			}

			public boolean hasNext() {
				return currentWord != null;
			}

			/**
			 * Returns the buffered word and reads the following one, so an IOException can surface
			 * on the call that returns the previous word.
			 */
			public String next() throws IOException {
				String result = currentWord;
				currentWord = readNonBlankLine();
				return result;
			}

			/**
			 * Recurses once per blank line; non-blank lines are returned untrimmed, so " cat "
			 * keeps its spaces.
			 */
			private String readNonBlankLine() throws IOException {
				String newWord = bufferedReader.readLine();

				if (newWord == null) {
					newWord = null;
				} else if (newWord.trim().length() == 0) {
					newWord = readNonBlankLine();
				}

				return newWord;
			}
		}
	}

	/**
	 * Rows of one mode newer than the timestamp; allNew also drops rows whose st_new is 1. mode
	 * must be non-null. Null when none match.
	 */
	public static List<TsItem> listTsSince(long timestamp, LessonMode mode,
			boolean allNew) {
		SQLiteDatabase database = DatabaseAccess.getInstance(
				VocabApplication.getInstance()).getReadableDatabase();
		String selection = "timestamp>? and type=?";
		if (allNew) {
			selection += " and st_new<>1";
		}
		String[] args = { String.valueOf(timestamp),
				mode.getCode().toString() };
		Cursor cursor = database.query("ts", null,
				selection, args, null, null, null, null);
		List<TsItem> result = readList(cursor, TsItem.class);
		return result;
	}

	/**
	 * Looks up a word's text by dictionary _id; null when no row matches.
	 */
	public static String findWordText(Long id) {
		SQLiteDatabase database = DatabaseAccess.getInstance(
				VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = database.query(true,
				"dictionary",
				new String[] { "word" },
				"_id=?", new String[] { "" + id }, null,
				null, null, null);
		return readFirstWith(cursor, defaultMapper, String.class);
	}

	/**
	 * Reads details through the ContentResolver, sorted by translation, and turns a null read into
	 * an empty list.
	 */
	public static List<WordDetail> loadWordDetails(Uri uri) {
		final ContentResolver resolver = VocabApplication.getInstance()
				.getContentResolver();
		Cursor c = resolver.query(uri, new String[] { "_id",
				"b_form",
				"definition",
				"dic_id",
				"example",
				"inflection",
				"lexeme_id",
				"partfspeech",
				"translation",
				"tr_def",
				"tr_ex",
				"tr_mean", }, null, null,
				"translation");

		List<WordDetail> res = readListWith(c,
				defaultMapper, WordDetail.class);
		if (res == null) {
			res = new ArrayList<WordDetail>();
		}
		return res;
	}

	/**
	 * Inserts the word (ignored on conflict), finds its id case-insensitively, then stores the
	 * reader's details linked to it; a blank word gives no id and no links.
	 */
	public static void linkWordToReader(ReaderDictionary dictionary,
			SQLiteDatabase db, final String word) {
		DictionarySaver.insertWord(db, word);
		Long wordId = findWordId(db, word);
		if (wordId != null) {
			linkDetailsToWord(dictionary, db, wordId);
		}
	}

	/**
	 * Null or blank words return null without a query. The lookup upper-cases the word, so "Haus"
	 * searches for "HAUS"; if several rows match, the first id wins.
	 */
	public static Long findWordId(SQLiteDatabase db, final String word) {
		if (word == null || word.trim().length() == 0) {
			return null;
		}

		Long wordId = null;
		Cursor c = null;
		try {
			c = db.query(true,
					"dictionary",
					new String[] { "_id" },
					"word_upper=?",
					new String[] { word.toUpperCase() }, null, null,
							null, null);
			if (c.moveToFirst()) {
				wordId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return wordId;
	}

	/**
	 * Inserts or ignores one detail keyed by its translation id, then always adds a link row to
	 * the base form's word, whether or not the detail row was new.
	 */
	public static void insertWordDetail(SQLiteDatabase db,
			WordDetail worddetail) {
		SQLiteStatement statement = db
				.compileStatement("insert or ignore into worddetails (_id,b_form,definition,dic_id,example,inflection,lexeme_id,partfspeech,translation,tr_def,tr_ex,tr_mean) values(?,?,?,?,?,?,?,?,?,?,?,?) ");
		int index = 1;
		statement.bindLong(index++, worddetail.getTranslationId());
		statement.bindString(index++, worddetail.getBaseform());
		statement.bindString(index++, worddetail.getDefinition());

		statement.bindLong(index++, worddetail.getDictionaryId().intValue());
		// Only the example passes through TextFormatter; other strings are stored as given. Every
		// bound string must be non-null, since SQLiteStatement.bindString rejects null.
		statement.bindString(index++,
				TextFormatter.format(worddetail.getExample()));
		statement.bindString(index++, worddetail.getInflection());
		statement.bindLong(index++, worddetail.getLexemeId());
		statement.bindString(index++, worddetail.getPartfspeech());

		statement.bindString(index++, worddetail.getTranslation());
		statement.bindString(index++, worddetail.getTranslationdefinition());
		statement.bindString(index++, worddetail.getTranslationexample());
		statement.bindString(index++, worddetail.getTranslationmeaning());
		statement.execute();
		statement.close();

		ContentValues link = new ContentValues();
		// The dictionary side of the link is the base form's word row.
		link.put("DICTIONARY_ID", findWordId(db, worddetail.getBaseform()));
		link.put("WORD_DETAIL_ID",
				worddetail.getTranslationId());
		db.insert("dictionary_to_worddetails", null,
				link);
	}

	/**
	 * Walks every text item link and its details, skipping null entries at each level; each detail
	 * is stored as in insertWordDetail but linked to the given wordId instead of a base-form
	 * lookup.
	 */
	public static void linkDetailsToWord(ReaderDictionary dictionary,
			SQLiteDatabase db, long wordId) {
		final List<ReaderDictionary.TextItemLink> tiwiList = dictionary.getTextItemWordInfo();

		if (tiwiList != null) {
			for (ReaderDictionary.TextItemLink tiwi : tiwiList) {

				if (tiwi != null) {
					List<WordDetail> worddetails = tiwi.getWorddetails();

					if (worddetails != null) {
						for (WordDetail worddetail : worddetails) {
							if (worddetail != null) {
								// A statement is compiled for each detail and closed after its
								// single execute.
								SQLiteStatement statement = db
										.compileStatement("insert or ignore into worddetails (_id,b_form,definition,dic_id,example,inflection,lexeme_id,partfspeech,translation,tr_def,tr_ex,tr_mean) values(?,?,?,?,?,?,?,?,?,?,?,?) ");
								int index = 1;
								statement.bindLong(index++, worddetail.getTranslationId());
								statement.bindString(index++, worddetail.getBaseform());
								statement.bindString(index++, worddetail.getDefinition());

								statement.bindLong(index++, worddetail.getDictionaryId().intValue());
								statement.bindString(index++,
										TextFormatter.format(worddetail.getExample()));
								statement.bindString(index++, worddetail.getInflection());
								statement.bindLong(index++, worddetail.getLexemeId());
								statement.bindString(index++, worddetail.getPartfspeech());

								statement.bindString(index++, worddetail.getTranslation());
								statement.bindString(index++, worddetail.getTranslationdefinition());
								statement.bindString(index++, worddetail.getTranslationexample());
								statement.bindString(index++, worddetail.getTranslationmeaning());
								statement.execute();
								statement.close();

								ContentValues link = new ContentValues();
								link.put("DICTIONARY_ID",
										wordId);
								link.put("WORD_DETAIL_ID",
										worddetail.getTranslationId());
								db.insert(
										"dictionary_to_worddetails",
										null, link);

							}
						}
					}
				}

			}
		}
	}

	/**
	 * count(*) always returns one row, so readFirst yields a number, 0 when no row has st_new
	 * equal to 1.
	 */
	public static int countLearntTs() {
		SQLiteDatabase database = DatabaseAccess.getInstance(
				VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from ts where st_new=?",
				new String[] { String.valueOf(1) });
		Integer total = VocabDbHelper.readFirst(cursor, Integer.class);
		return total;
	}

	/**
	 * Upserts server items keyed on server_id. A missing status defaults to zeros; an existing row
	 * gets only its stats, a new row also gets server_id, type, lex_id and timestamp.
	 */
	public static void syncTsList(List<TsItem> originList, SQLiteDatabase db) {
		for (TsItem origin : originList) {
			if (origin.getStatus() == null) {
				TsItem.CardStatus st = new TsItem.CardStatus();
				st.setcValue(0);
				st.setStatus(0);
				st.setViewCount(0);
				origin.setStatus(st);
			}
			ContentValues value = new ContentValues();
			// Both st and st_new take the same status value.
			value.put("st", origin.getStatus()
					.getStatus());
			value.put("st_new", origin.getStatus()
					.getStatus());
			value.put("st_view_count", origin
					.getStatus().getViewCount());
			value.put(
					"st_c_value",
					Math.min(origin.getStatus().getcValue().intValue(),
							3));
			Cursor cursor = db.query("ts",
					new String[] { "_id" },
					"server_id=?",
					new String[] { String.valueOf(origin.getId()) }, null,
					null, null);
			// readFirst closes the lookup cursor, so none stays open across loop iterations.
			Long key = readFirst(cursor, Long.class);
			if (key != null) {
				db.update("ts", value,
						"_id=?",
						new String[] { String.valueOf(key) });
			} else {
				value.put("server_id", origin.getId());
				value.put("type", origin.getType());
				value.put("lex_id", origin.getTranslationId());
				value.put("timestamp", origin.getTimestamp());
				db.insert("ts", null, value);
			}
		}
	}

	/**
	 * Binds each row through EntityBinder; readFirst maps the current position, so the cursor must
	 * already be on the first row.
	 */
	private static final class DefaultRowMapper implements RowMapper {
		@Override
		public <T> T readFirst(Cursor cursor, Class<T> resultClass) {
			return EntityBinder.fromCursor(cursor, resultClass);
		}

		@Override
		public <T> List<T> readList(Cursor cursor, Class<T> resultClass) {
			List<T> resultList = new ArrayList<T>();
			// Visits rows by absolute position from 0 to count-1, so the starting position does
			// not matter; the cursor ends on the last row.
			int rowCount = cursor.getCount();
			for (int i = 0; i < rowCount; i++) {
				cursor.moveToPosition(i);
				resultList.add(EntityBinder.fromCursor(cursor, resultClass));
			}
			return resultList;
		}
	}

	/**
	 * Strategy for turning cursor rows into objects; readFirstWith and readListWith accept any
	 * implementation, though this class passes only the default mapper.
	 */
	private interface RowMapper {
		<T> T readFirst(Cursor cursor, Class<T> resultClass);

		<T> List<T> readList(Cursor cursor, Class<T> resultClass);
	}
	
}
