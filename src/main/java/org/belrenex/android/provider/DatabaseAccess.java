/*
 * Opens one SQLite database through a helper shared across the process, and creates every table in
 * a single pass when the file is first made. Callers get the helper from getInstance and do their
 * work through perform or run, which wrap an operation in one transaction on the writable
 * database. The schema covers credentials, dictionary words and translations, exercise cards, web
 * transactions, chapter text and reader dictionary data.
 */
package org.belrenex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's one database. Column order matters: EntityBinder, the credentials screens
 * and the transaction watcher read rows by position.
 */
public class DatabaseAccess extends SQLiteOpenHelper {
	private static final String NAME = "vocab.db";
	private static final int VERSION = 1;
	/**
	 * Set only inside the synchronized getInstance, so all callers share this one helper.
	 */
	private static DatabaseAccess instance;

	/**
	 * onCreate runs these statements in array order, so an index must come after its table.
	 * onCreate runs only when the file is first created, so edits here reach existing installs
	 * only if VERSION is raised. dictionary_to_worddetails silently ignores a duplicate pair of
	 * ids instead of failing. word_upper has its own index so lookups on it need no full scan. In
	 * ts, server_id starts at -1 and the status and sync columns start at 0.
	 */
	private static final String[] SCHEMA = {
		"create table user_credentials (_id integer primary key autoincrement, usr_name text,"
				+ " usr_psswd text, dict_id text, usr_email text)",
		"create table dictionary (_id integer primary key autoincrement, word text unique,"
				+ " word_upper text)",
		"create index dictionary_word_upper on dictionary (word_upper)",
		"create table worddetails (_id integer primary key, b_form text, definition text,"
				+ " dic_id integer, example text, inflection text, lexeme_id integer,"
				+ " partfspeech text, translation text, tr_def text, tr_ex text, tr_mean text,"
				+ " tr_id integer)",
		"create table dictionary_to_worddetails (_id integer primary key autoincrement,"
				+ " DICTIONARY_ID integer, WORD_DETAIL_ID integer,"
				+ " unique (DICTIONARY_ID, WORD_DETAIL_ID) on conflict ignore)",
		"create table ts (_id integer primary key autoincrement, server_id integer default -1,"
				+ " st integer default 0, st_view_count integer default 0,"
				+ " st_c_value integer default 0, type text, lex_id integer,"
				+ " st_new integer default 0, TO_BE_SYNCED integer default 0,"
				+ " TO_BE_ADDED integer default 0, timestamp integer)",
		"create table web_transaction (_id integer primary key autoincrement, state integer,"
				+ " uuid text, timestamp integer, action text, msg text)",
		"create table bundle (_id integer primary key autoincrement, key text, value text,"
				+ " tr_id integer)",
		"create table copyright (_id integer primary key, copyright_info text)",
		"create table chapterText (_id integer primary key)",
		"create table section (_id integer primary key autoincrement, sctn_pos_start integer,"
				+ " sctn_pos_end integer, sctn_time_start integer, sctn_time_end integer,"
				+ " chtext_id integer)",
		"create table textChunk (_id integer primary key autoincrement, pos_start integer,"
				+ " pos_end integer, text text, time_start integer, time_end integer, cht_id integer)",
		"create table item (_id integer primary key, pos_start integer, pos_end integer,"
				+ " tc_id integer)",
		"create table readerDictionary (_id integer primary key, dict_id integer, dict_name text)",
	};

	private DatabaseAccess(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * Synchronized so that two threads calling at the same moment cannot each build a helper. Only
	 * the application context is kept, so no activity is held for the life of the process.
	 */
	public static synchronized DatabaseAccess getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseAccess(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : SCHEMA) {
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs the operation in one transaction on the writable database and returns its result.
	 */
	public <T> T perform(DatabaseOperation<T> operation) {
		// The first call may create or open the file, and onCreate runs at that point.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// If the operation throws, setTransactionSuccessful is skipped, so endTransaction in
			// the finally block rolls back every change and the exception reaches the caller.
			T result = operation.execute(db);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * perform, for operations whose result is not needed.
	 */
	public void run(DatabaseOperation<?> operation) {
		perform(operation);
	}
}
