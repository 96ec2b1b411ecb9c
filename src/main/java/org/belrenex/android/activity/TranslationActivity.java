/*
 * Shows every translation of one word, grouped under base-form headers, lets the user save single
 * translations and opens web search or Wikipedia for the word. onStart shows progress and passes
 * the word-details URI and a TranslationObserver to ResourceSync.fetchResource. The observer's
 * onChange reads the rows through VocabDbHelper, groups them and refills the adapter, and its
 * onMessage reports failures. The observer unregisters itself once it fires and again in onStop.
 * savedWordCount counts saved translations and is reported to Flurry and Google Analytics on stop.
 */
package org.belrenex.android.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.toast.MessageListener;

/**
 * Translation details screen.
 */
public class TranslationActivity extends InAppBillingActivity {
	private TranslationListAdapter adapter;
	// Observes loading of the translations
	private final TranslationObserver observer = new TranslationObserver(new Handler());
	private ListView translationList;
	private Button googleButton;
	private Button wikiButton;
	// Id of the word whose translations are shown
	private Long wordId;
	/**
	 * Reset in onStart and reported in onStop, so each reported value covers one start-to-stop
	 * period.
	 */
	private int savedWordCount;

	/**
	 * Sets up the UI state.
	 */
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.translation);
		
		// Get translation details based on the word passed to the activity
		Intent intent = getIntent();
		// The "vocab_bundle" extra is required here; a missing "wordId" key makes Bundle.getLong
		// return 0.
		final String word = intent.getBundleExtra("vocab_bundle").getString("word");
		wordId = intent.getBundleExtra("vocab_bundle").getLong("wordId");
		
		((TextView) findViewById(R.id.tvTranslationActivityTitle)).setText(word);
		
		translationList = (ListView) findViewById(R.id.translationList);
		googleButton = (Button) findViewById(R.id.btnGoogle);
		wikiButton = (Button) findViewById(R.id.btnWiki);
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uri.encode percent-escapes the word so spaces or & cannot break the query; for
				// example, "ice cream" becomes "ice%20cream".
				String googleUrl = "http://www.google.com/pda/search?q=" + Uri.encode(word);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(googleUrl));
				startActivity(i);
			}
		});
		
		wikiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String wikiUrl = "http://en.m.wikipedia.org/wiki?search=" + Uri.encode(word) + "&go=Go";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(wikiUrl));
				startActivity(i);
			}
		}); 
		
		adapter = new TranslationListAdapter();
		translationList.setAdapter(adapter);
	}
	
	/**
	 * Registers activity start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		savedWordCount = 0;
		FlurryAgent.logEvent("Translation (Word) Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Translation (Word) Screen");
		// Loading starts on every start, not only in onCreate, so returning to the screen fetches
		// and reloads the translations.
		showLoading();
		// The word id is appended as the last path segment, so word 42 gives the details URI
		// ending in /42; loadTranslations rebuilds the same URI to read the rows.
		Uri uri = ContentUris.withAppendedId(VocabUris.WorddetailsUris.dictionaryWorddetailsUri, wordId);
		ResourceSync.fetchResource(uri, observer);
	}
	
	/**
	 * Unregisters content observer and sends statistics.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// This stops a result that arrives after the screen is hidden from reloading the list; the
		// observer may already have unregistered itself in onChange or onMessage.
		getApplicationContext().getContentResolver().unregisterContentObserver(observer);
		Map<String, String> params = new HashMap<String, String>();
		params.put("saved words", String.valueOf(savedWordCount));
		FlurryAgent.logEvent("Translation (Word) Screen", params);
		GoogleAnalyticsTracker.getInstance().trackEvent("Translation (Word) Screen", "saved words", null, savedWordCount);
	}
	
	/*
	 * List adapter for translations:
	 * Two types of rows:
	 * 1) Translation rows
	 * 2) Lemma ("Base form") headers
	 */
	class TranslationListAdapter extends ArrayAdapter<WordDetail> {
		private LayoutInflater inflater;
		
		public TranslationListAdapter() {
			super(TranslationActivity.this, R.layout.translation_item, R.id.tvTranslation);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Return the corresponding view depending on the row type
			WordDetail translation = getItem(position);
			// Header items are synthetic WordDetail objects from addLemmaHeaders that carry only a
			// base form, so they get their own layout.
			if (translation.isLemmaHeader()) {
				return buildHeaderRow(position, convertView, parent, translation);
			} else {
				return buildTranslationRow(position, convertView, parent, translation);
			}
		}
		
		private View buildHeaderRow(int position, View convertView, ViewGroup parent,
				final WordDetail translation) {
			// Every call inflates a fresh row instead of reusing convertView, so each row is
			// rebuilt from its item's current state.
			View row = inflater.inflate(R.layout.translation_header_item, parent, false);
			((TextView) row.findViewById(R.id.tvBaseform)).setText(translation.getBaseform());
			return row;
		}
		
		private View buildTranslationRow(int position, View convertView, ViewGroup parent,
				final WordDetail translation) {
			// Layout for single row
			View row = inflater.inflate(R.layout.translation_item, parent, false);
			((TextView) row.findViewById(R.id.tvTranslation)).setText(translation.getTranslation());
			((TextView) row.findViewById(R.id.tvPartOfSpeech)).setText(
					translation.getPartfspeech());
			// Add word button
			Button btn = (Button) row.findViewById(R.id.add_word_btn);
			// A translation that already has a saved entry gets a disabled button; because rows
			// are rebuilt on each getView, this check runs again whenever the row is shown.
			if (VocabDbHelper.hasTsForLexeme(translation.getId())) {
				btn.setEnabled(false);
			}
			btn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLog.debug("TranslationActivity.onItemClick()" + translation.getTranslation());
					if (translation != null) {
						// The counter, the stored entry and the disabled button change together,
						// so a displayed row adds at most once to savedWordCount.
						savedWordCount++;
						VocabDbHelper.replaceTsForTranslation(translation.getId());
						v.setEnabled(false);
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.reader_word_is_added_message,
										translation.getBaseform()),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			return row;
		}
	}
	
	/**
	 * Loads the translations once they are available and reports failures.
	 */
	private class TranslationObserver extends ContentObserver implements MessageListener {
		/**
		 * Ctor.
		 */
		public TranslationObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Loads translations from the local database.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			AppLog.debug("TranslationObserver.onChange()");
			// Rows are loaded before the observer unregisters itself, so a single fetch fills the
			// list once.
			loadTranslations();
			getApplicationContext().getContentResolver().unregisterContentObserver(this);
		}
		
		/**
		 * Loads translations from the local database.
		 * Updates the UI when finished.
		 */
		private void loadTranslations() {
			Uri uri = ContentUris.withAppendedId(
					VocabUris.WorddetailsUris.dictionaryWorddetailsUri, wordId);
			// Get translation rows from the database
			List<WordDetail> rows = VocabDbHelper.loadWordDetails(uri);
			// Group translations by their base form ("lemma")
			final Map<String, List<WordDetail>> rowsByLemma = groupByLemma(rows);
			// Build a single list with headers for different base forms
			final List<WordDetail> rowsWithLemmaHeaders = addLemmaHeaders(rowsByLemma);
			// Update UI on finish
			runOnUiThread(new Runnable()  {
				// The adapter is cleared first, so a repeated load replaces the list instead of
				// appending to it.
				public void run() {
					hideProgress();
					adapter.clear();
					for (WordDetail translation : rowsWithLemmaHeaders) {
						adapter.add(translation);
					}
				}
			});
		}
		
		/**
		 * @return a map with lists of translation rows grouped by base form.
		 */
		private Map<String, List<WordDetail>> groupByLemma(List<WordDetail> rows) {
			// LinkedHashMap keeps base forms in the order first met: rows [A:x, B:y, A:z] yield
			// {A:[x, z], B:[y]}.
			Map<String, List<WordDetail>> rowsByLemma = new LinkedHashMap<String, List<WordDetail>>();
			for (WordDetail translation : rows) {
				String baseForm = translation.getBaseform();
				List<WordDetail> translationsForLemma = rowsByLemma.get(baseForm);
				if (translationsForLemma == null) {
					translationsForLemma = new ArrayList<WordDetail>();
					rowsByLemma.put(baseForm, translationsForLemma);
				}
				translationsForLemma.add(translation);
			}
			return rowsByLemma;
		}
		
		/**
		 * Creates lemma rows ("base forms") using translations grouped by lemma.
		 * @return a list with lemma rows interleaved between translation rows grouped
		 *     by lemma.
		 */
		private List<WordDetail> addLemmaHeaders(Map<String, List<WordDetail>> rowsByLemma) {
			List<WordDetail> translations = new ArrayList<WordDetail>();
			// Continuing that example, the result is [header A, x, z, header B, y]; each header is
			// a new WordDetail with only its base form and the lemma flag set.
			for (String baseform : rowsByLemma.keySet()) {
				List<WordDetail> translationsForLemma = rowsByLemma.get(baseform);
				if (translationsForLemma != null && translationsForLemma.size() > 0) {
					WordDetail lemmaRow = new WordDetail();
					lemmaRow.setBaseform(baseform);
					lemmaRow.setLemmaHeader(true);
					translations.add(lemmaRow);
					translations.addAll(translationsForLemma);
				}
			}
			return translations;
		}
		
		/**
		 * Shows a limitation dialog or a toast on failure.
		 */
		@Override
		public void onMessage(final String message) {
			// A failure ends this fetch, so the observer unregisters and progress is hidden before
			// the message is shown.
			getApplicationContext().getContentResolver().unregisterContentObserver(this);
			hideProgress();
			// The literal comes first, so a null message takes the toast branch instead of
			// throwing.
			if ("LimitationError".equals(message)) {
				runOnUiThread(new Runnable()  {
					public void run() {
						// The confirm button calls the inherited buyPremium and then closes the
						// screen; the other button only closes it, so the screen ends either way.
						// The dialog text is formatted with LimitationHelper.FREE_ARTICLES.
						AlertDialogs.createConfirmDialog(TranslationActivity.this,
								getString(R.string.reader_limitation_popup_tittle),
								getString(R.string.reader_limitation_popup_content,
										LimitationHelper.FREE_ARTICLES),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppLog.debug("TranslationActivity. Limitation redirect to market");
										buyPremium();
										finish();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								}).show();
					}
				});
			} else {
				runOnUiThread(new Runnable()  {
					public void run() {
						// Any other message is shown unchanged in a long toast through the
						// application context.
						Toast.makeText(VocabApplication.getInstance(), message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
