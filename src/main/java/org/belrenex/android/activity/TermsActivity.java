/*
 * Shows the terms screen and handles the user's choice. Accepting disables both accept buttons,
 * logs the choice to Flurry and Google Analytics, shows progress and fetches the user-credentials
 * resource with an EulaObserver. That observer's onChange opens the dictionary screen, and its
 * afterToast re-enables the buttons. Declining logs the choice and closes the screen.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.toast.MessageObserver;

/**
 * Terms-and-Conditions activity.
 */
public class TermsActivity extends InAppBillingActivity {
	private String dictionaryId = "0";
	private Button acceptButton;
	private Button acceptBottomButton;
	
	/**
	 * Sets up the state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		
		Bundle params = getIntent().getBundleExtra("vocab_bundle");
		// When the bundle is absent, dictionaryId keeps "0"; when the bundle lacks the key,
		// getString sets it to null.
		if (params != null) dictionaryId = params.getString("dictionaryId");
		
		acceptButton = (Button) findViewById(R.id.btnAccept);
		acceptBottomButton = (Button) findViewById(R.id.btnAcceptBottom);
	}
	
	/**
	 * Registers activity start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("EULA Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("EULA Screen");
	}
	
	/**
	 * Hides the progress.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideProgress();
	}
	
	
	/**
	 * Accepts terms and loads initial data.
	 */
	public void onAccept(View v) {
		// Both accept buttons are disabled before the fetch starts, so a second tap cannot launch
		// another request while one is pending.
		acceptButton.setEnabled(false);
		acceptBottomButton.setEnabled(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("Accept", "");
		FlurryAgent.logEvent("EULA Screen", params);
		GoogleAnalyticsTracker.getInstance().trackEvent("EULA Screen", "Accept", null, 0);
		// Accept terms and get initial content
		showProgress("Dictionary is being loaded");
		ResourceSync.fetchResource(VocabUris.UserCredentialsUris.contentUri, new EulaObserver(new Handler()));
	}
	
	/**
	 * Closes the screen.
	 */
	public void onDecline(View v) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Decline", "");
		FlurryAgent.logEvent("EULA Screen", params);
		GoogleAnalyticsTracker.getInstance().trackEvent("EULA Screen", "Decline", null, 0);
		finish();
	}
	
	/**
	 * Opens the dictionary screen.
	 */
	private void openDictionary() {
		startActivity(new Intent(getApplication(), DictionaryActivity.class));
		// Finishing this screen after starting the dictionary removes it from the back stack, so
		// Back does not return to the terms.
		finish();
	}
	
	// EULA terms response message handler
	private final class EulaObserver extends MessageObserver {
		public EulaObserver(Handler toastHandler) {
			super(toastHandler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// The observer unregisters first so that later changes cannot open the dictionary
			// again. Progress is then dismissed, and sync starts with 2*60*60*1000 = 7,200,000 ms,
			// computed as a long, as its second argument.
			super.onChange(selfChange);
			// Unregister content observer
			VocabApplication.getInstance().getContentResolver().unregisterContentObserver(this);
			
			// Finish loading
			TermsActivity.this.dismissProgress();
			
			// Two hours
			VocabApplication.getInstance().getSyncManager().start(null, 2 * 60 * 60 * 1000L);
			
			// openDictionary starts an activity and finishes this one, so it is posted to the UI
			// thread in case onChange runs on another thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// On success, open dictionary screen
					openDictionary();
				}
			});
		}
		
		@Override
		protected void afterToast(String message) {
			// On failure, hide progress and re-enable the buttons
			TermsActivity.this.hideProgress();
			acceptButton.setEnabled(true);
			acceptBottomButton.setEnabled(true);
		}
	}
}
