/*
 * Shows the dictionary as a word list loaded 100 rows at a time through a CursorLoader, with a
 * search box that narrows it to words starting with the typed text. Without a filter, touch drags
 * past either end of the list move the page offset and restart the loader. onLoadFinished then
 * repositions the list so the rows that were on screen stay in view. Pressing search looks the
 * typed word up through ResourceSync. A content change then opens the word's translation if the
 * word is now stored, and a message shows a premium dialog or a not-found toast.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.toast.MessageListener;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;

public class DictionaryActivity extends InAppBillingActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, OnTouchListener, OnScrollListener {

	private CursorAdapter adapter;
	private ListView listView;
	/**
	 * Trimmed text of the search box; while hasSearchText is true, touch paging and the paging
	 * branch of onLoadFinished are off.
	 */
	private String searchText = "";
	private boolean hasSearchText = false;
	private DictionaryObserver observer;
	/**
	 * Searches run since onStart, reset there and reported to analytics in onStop.
	 */
	private int lookupCount;
	/**
	 * Row index of the first loaded word; moves in steps of 100 minus the visible row count, so
	 * the last rows of one page are the first rows of the next.
	 */
	private int offset = 0;
	/**
	 * scrolling is set by a touch scroll and cleared when a page restart begins; restarting stays
	 * true until the new page is loaded, so one drag triggers at most one restart.
	 */
	private boolean scrolling = false;
	private boolean restarting = false;
	private int visibleCount = 0;
	/**
	 * atTop and atBottom stop paging past the ends; scrollUp and scrollDown tell onLoadFinished
	 * where to place the new page.
	 */
	private boolean atTop = true;
	private boolean atBottom = false;
	private boolean scrollUp = false;
	private boolean scrollDown = false;
	/**
	 * Y of the last touch down and of the latest move, compared to get the drag direction.
	 */
	private float touchDownY;
	private float touchY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary);

		// onLoadFinished dismisses this dialog once an unfiltered page arrives.
		showLoading();
		getSupportLoaderManager().initLoader(0, null, this);

		listView = (ListView) findViewById(R.id.dictionaryList);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);

		adapter = new WordListAdapter(this, null);
		listView.setAdapter(adapter);

		EditText searchBox = (EditText) findViewById(R.id.searchBox);
		searchBox.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.magnifier), null, null, null);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit goes back to the first page, with offset 0 and atTop, then the loader
				// is rebuilt with the new selection.
				searchText = s.toString().trim();
				hasSearchText = searchText.length() > 0;
				offset = 0;
				atTop = true;
				getSupportLoaderManager().restartLoader(0, null, DictionaryActivity.this);
			}
		});

		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// && binds tighter than ||, so the event checks apply only to the Enter-key case;
				// IME search and done actions can arrive with a null event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					lookUp(searchText);
					return true;
				}
				return false;
			}
		});
		// Created on the UI thread, so its Handler delivers onChange there.
		observer = new DictionaryObserver(new Handler());
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The id is the row's _id from the cursor, passed on with the displayed word.
				String word = (String) ((TextView) view.findViewById(R.id.word))
						.getText();
				openTranslation(word, id);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		lookupCount=0;
		FlurryAgent.logEvent("Dictionary Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Dictionary Screen");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("of look ups", String.valueOf(lookupCount));
		FlurryAgent.logEvent("Dictionary Screen", parameters);
		GoogleAnalyticsTracker.getInstance().trackEvent("Dictionary Screen", "of look ups", null, lookupCount);
		getApplicationContext().getContentResolver().unregisterContentObserver(observer);
	}
	
	private void openTranslation(String word, long wordId) {
		AppLog.debug("Dictionary onClick " + word);

		Intent i = new Intent(getApplication(), TranslationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("word", word);
		bundle.putLong("wordId", wordId);
		i.putExtra("vocab_bundle", bundle);
		startActivity(i);
	}

	private void lookUp(String s) {
		// Blank input does nothing and is not counted. The word is URI-encoded as one path
		// segment, so spaces and slashes stay inside it.
		if (s != null && s.trim().length() != 0) {
			String word = s.trim();
			lookupCount++;
			Uri wordUri = Uri.withAppendedPath(
					VocabUris.DictionaryUris.wordUri, Uri.encode(word));
			ResourceSync.fetchResourceByWord(wordUri, observer);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0,
			Bundle arg1) {
		AppLog.debug("------------------- onCreateLoader() begin offset="+offset);
		// With no search text the selection stays null and the whole table is paged. With text,
		// e.g. don't, the filter becomes word_upper LIKE 'DONT%'.
		String selection = null;

		// Everything except letters, digits and spaces is stripped from the filter
		if (searchText != null && searchText.trim().length() > 0)
			selection = "word_upper LIKE '"
					+ searchText.trim().replaceAll("[^a-zA-Z0-9 ]?", "")
							.toUpperCase() + "%'";

		// CursorAdapter needs the _id column, which also supplies the item click id. The limit and
		// offset are appended to the sort order string, asking for 100 rows from offset; e.g.
		// offset 90 asks for rows 90 to 189 in word_upper order.
		CursorLoader cl = new CursorLoader(
				DictionaryActivity.this, VocabUris.DictionaryUris.dictionaryUri,
				new String[] { "_id",
						"word" },
				selection, null, "word_upper limit 100 offset "+offset);
		AppLog.debug("------------------- onCreateLoader() end");
		return cl;
	}

	@Override
	public synchronized void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {
		AppLog.debug("------------------- onLoadFinished() begin");
		// With a filter only the cursor is swapped; flags, repositioning and dismissProgress run
		// only on the unfiltered path, the one that touch paging uses.
		if (hasSearchText) {
			adapter.swapCursor(cursor);
		} else {
			// Fewer than 100 rows marks the last page; e.g. 250 words at offset 180 give 70 rows.
			atBottom = cursor.getCount() < 100;
			adapter.swapCursor(cursor);
			if (scrollDown) {
				AppLog.debug("   scroll << -------------- << --------");
				// After paging forward, the new page starts with the rows that were last on
				// screen, so position 0 keeps them in view.
				listView.setSelectionFromTop(0, 0);
				scrollDown = false;
			}
			else if (scrollUp) {
				AppLog.debug("   scroll -------------- >> -------- >>");
				// After paging back, the rows that were at the top sit at count minus
				// visibleCount. From offset 200 with 10 rows visible, the new offset is 110 and
				// row 200 is at position 90.
				listView.setSelectionFromTop(cursor.getCount()-visibleCount,0);
				scrollUp=false;
			}
			// Clearing restarting lets the next drag page again.
			restarting = false;
			dismissProgress();
			AppLog.debug("------------------- onLoadFinished() end");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.swapCursor(null);

	}

	class WordListAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public WordListAdapter(Context context, Cursor c) {
			// autoRequery is off; new data arrives only through swapCursor from the loader.
			super(context, c, false);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.dictionary_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView word = (TextView) view.findViewById(R.id.word);
			word.setText(cursor.getString(cursor
					.getColumnIndex("word")));
		}
	}

	private class DictionaryObserver extends ContentObserver implements
			MessageListener {

		public DictionaryObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			AppLog.debug("######################### DictionaryObserver.onChange()");
			// If the searched word now has an id in the database, its translation opens; the list
			// is reloaded either way.
			if (searchText != null && searchText.trim().length() > 0){
				SQLiteDatabase db = DatabaseAccess.getInstance(VocabApplication.getInstance())
						.getReadableDatabase();
				Long id = VocabDbHelper.findWordId(db, searchText.trim());
				if (id != null)
					openTranslation(searchText.trim(),id);
			}
			getSupportLoaderManager().restartLoader(0, null, DictionaryActivity.this);
		}

		@Override
		public void onMessage(String msg) {
			// The work is posted with runOnUiThread, so dialogs and toasts are built on the UI
			// thread whichever thread sends the message. LimitationError offers an upgrade to
			// premium and names the free article count; any other message means no translation was
			// found.
			if ("LimitationError".equals(msg)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialogs.createChoice(
								DictionaryActivity.this,
								DictionaryActivity.this
										.getString(R.string.reader_limitation_popup_tittle),
								DictionaryActivity.this.getString(
										R.string.reader_limitation_popup_content,
										LimitationHelper.FREE_ARTICLES),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										AppLog.debug("Limitation redirect to market");
										buyPremium();
										finish();
										FlurryAgent.logEvent("Upgrade Pop Up: Buy Premium");
										GoogleAnalyticsTracker.getInstance().trackEvent("Upgrade Pop Up","Buy Premium",null,0);
									}

								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										FlurryAgent.logEvent("Upgrade Pop Up: Later");
										GoogleAnalyticsTracker.getInstance().trackEvent("Upgrade Pop Up","Later",null,0);
									}
								}).show();
					}
				});
			} else {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								VocabApplication.getInstance(),
								DictionaryActivity.this
										.getString(R.string.translation_not_found_message),
								Toast.LENGTH_LONG).show();
					}
				});

			}
		}
	}

	@Override
	public synchronized void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The visible row count feeds the page step in onTouch and the list position in
		// onLoadFinished.
		visibleCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger-driven scroll arms paging; other states leave the flag as it is.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			scrolling = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!hasSearchText) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownY = event.getY();
					AppLog.debug("-------- downY=" + touchDownY);
					break;
				case MotionEvent.ACTION_MOVE:
					touchY = event.getY();
					// When the finger moves down with the first row showing, the page steps back
					// 100 minus visibleCount rows, clamped at 0, which also marks the top.
					if (!restarting && scrolling
							&& listView.getFirstVisiblePosition() == 0
							&& touchDownY < touchY && !atTop) {
						// scrolling up
						AppLog.debug("   restart << -------------- << --------");
						offset -= (100 - visibleCount);
						if (offset <= 0) {
							offset = 0;
							atTop = true;
						}
						getSupportLoaderManager().restartLoader(0, null, this);
						restarting = true;
						atBottom = false;
						scrolling = false;
						scrollUp = true;
						scrollDown = false;
					} else if (!restarting && scrolling
							&& listView.getLastVisiblePosition() == adapter
									.getCount() - 1
							&& touchDownY > touchY && !atBottom) {
						// scroll down
						AppLog.debug("   restart -------------- >> -------- >>");
						// When the finger moves up with the last loaded row showing, the page
						// steps forward, so the last visibleCount rows of this page open the next
						// one.
						offset += (100 - visibleCount);
						getSupportLoaderManager().restartLoader(0, null, this);
						restarting = true;
						atTop = false;
						scrolling = false;
						scrollUp = false;
						scrollDown = true;
					}
					break;
			}
		}
		// Returning false leaves the touch to the list, so normal scrolling still happens.
		return false;
	}

}
