/*
 * Shared base for the app's screens. It ties the analytics sessions to the activity lifecycle,
 * builds the options menu from the concrete subclass type and routes its item ids to screens, and
 * keeps one progress dialog per activity. The dialog is reference counted: each show raises
 * progressDepth and each hide lowers it. Only a drop to zero or a direct dismissProgress closes
 * the dialog and cancels any timeout. progressShowing lets onKeyDown swallow the menu key while
 * the dialog is up.
 */
package org.belrenex.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.util.Tracker;

public abstract class BaseActivity extends FragmentActivity {
	/**
	 * True from the first show until dismissProgress runs; onKeyDown reads it to block the options
	 * menu.
	 */
	private boolean progressShowing;
	/**
	 * Count of shows not yet matched by a hide; never goes below zero.
	 */
	private int progressDepth;
	private ProgressDialog progressDialog;
	/**
	 * Set only when a dialog was created with a positive timeout; both are cleared together when
	 * the timeout fires or the dialog is dismissed.
	 */
	private Handler timeoutHandler;
	private DismissRunnable timeoutTask;

	protected Resources resources;
	protected Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Times only the superclass onCreate and logs the result in milliseconds under the
		// subclass name.
		long start = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		long end = System.currentTimeMillis();
		String clsName = getClass().getSimpleName();
		AppLog.debug("___ PERF: Method onCreate( " + clsName + ") took [" + (end - start) + "]");
		resources = getResources();
		context = this;

		// Get the singleton or create a new one.
		Tracker t = Tracker.getInstance(getApplication());

		// Start a new session.
		t.startSession();
	}

	/**
	 * The Flurry session opened here is closed in onStop, so each visible period of the screen is
	 * one start/end pair.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Initialize FlurryAgent
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));

	}

	@Override
	protected void onResume(){
		long start = System.currentTimeMillis();
		super.onResume();
		long end = System.currentTimeMillis();
		String clsName = getClass().getSimpleName();
		AppLog.debug("___ PERF: Method onResume( " + clsName + ") took [" + (end - start) + "]");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Sends the Google Analytics events queued while the screen was visible.
		GoogleAnalyticsTracker.getInstance().dispatch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the session opened in onCreate through the tracker's current instance.
		Tracker.current().stopSession();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// The menu key is swallowed while a progress dialog is shown
		if ( keyCode == KeyEvent.KEYCODE_MENU && progressShowing ) {
			// Returning true consumes the key, so the options menu cannot open over the dialog.
			return true;
		} else {
			return super.onKeyDown( keyCode, event );
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each screen's menu leaves out the entry for itself. The ids match onOptionsItemSelected:
		// FIRST+0 for More, +2 for the dictionary and +3 for exercises. No branch here adds
		// FIRST+1, which opens settings.
		if (this instanceof MoreActivity) {
			menu.add(0, Menu.FIRST + 2, 0, R.string.menu_item_dictionary).setIcon(R.drawable.menu_mode_dictionary);
			menu.add(0, Menu.FIRST + 3, 0, R.string.menu_item_exercises).setIcon(R.drawable.menu_mode_knowlege);
		}


		if (this instanceof DictionaryActivity) {
			MenuItem more=menu.add(0, Menu.FIRST+0, 0, R.string.menu_item_more);
			more.setIcon(R.drawable.menu_chapters);
			menu.add(0, Menu.FIRST+3, 0, R.string.menu_item_exercises).setIcon(R.drawable.menu_mode_knowlege);

		}

		if (this instanceof RSSLessonSettingsActivity) {
			MenuItem more=menu.add(0, Menu.FIRST+0, 0, R.string.menu_item_more);
			more.setIcon(R.drawable.menu_chapters);
			menu.add(0, Menu.FIRST+2, 0, R.string.menu_item_dictionary).setIcon(R.drawable.menu_mode_dictionary);

		}

		if (this instanceof TranslationActivity) {
			MenuItem more=menu.add(0, Menu.FIRST+0 , 0, R.string.menu_item_more);
			more.setIcon(R.drawable.menu_chapters);
			menu.add(0, Menu.FIRST+2, 0, R.string.menu_item_dictionary).setIcon(R.drawable.menu_mode_dictionary);
			menu.add(0, Menu.FIRST+3, 0, R.string.menu_item_exercises).setIcon(R.drawable.menu_mode_knowlege);
		}



		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST + 0:

				Intent iMore = new Intent(this, MoreActivity.class);
				startActivity(iMore);
				return true;
			case Menu.FIRST + 1:

				Intent iSettings = new Intent(this, SettingsActivity.class);
				startActivity(iSettings);
				return true;
			case Menu.FIRST + 2:

				Intent iDictionary = new Intent(this, DictionaryActivity.class);
				startActivity(iDictionary);
				return true;
			// The exercise screen opens only when VocabDbHelper.hasAnyTs() is true; otherwise a
			// message dialog is shown, and either way the item counts as handled.
			case Menu.FIRST + 3:
				//if any lesson exist
				if(VocabDbHelper.hasAnyTs()){
					Intent iExercises = new Intent(this, RSSLessonSettingsActivity.class);
					startActivity(iExercises);
				}else{
					// open pop-up
					AlertDialogs
							.createMessage(this,
									getResources().getString(R.string.popup_no_lessons_saved_title),
									getResources().getString(R.string.popup_no_lessons_saved_content)).show();
				}
				return true;

		}
		if (AppLog.isEnabled()) {
			AppLog.warn("A menu has been called but no one wrote an implementation yet!");
		}
		// Returning false leaves ids not matched above to normal menu processing.
		return false;
	}

	public void showLoading() {
		showProgress("Loading...");
	}

	public void showProgress(String text) {
		// A zero timeout means the dialog stays until it is hidden or dismissed.
		showProgressWithTimeout(text, 0);
	}

	public void showProgressWithTimeout(String text, int timeout) {
		progressShowing = true;
		progressDepth++;

		// Nested calls only raise the depth: the first call creates the dialog, and a timeout
		// passed to a later call is ignored while one is open.
		if (progressDialog == null) {
			// The dialog is indeterminate and cancelable; cancelling it finishes the whole
			// activity, not just the dialog.
			progressDialog = ProgressDialog.show(this, "", text, true, true,
					new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							BaseActivity.this.finish();
						}
					});

			if (timeout > 0) {
				timeoutHandler = new Handler();
				timeoutTask = new DismissRunnable();
				// The timeout is in milliseconds; when it fires, DismissRunnable hides one level
				// of the dialog.
				timeoutHandler.postDelayed(timeoutTask, timeout);
			}
		}
	}

	/**
	 * The dialog closes only when depth returns to zero: two shows and one hide keep it open, and
	 * the second hide closes it. A hide with nothing left to hide, such as after a timeout or a
	 * pause, keeps the depth at zero.
	 */
	public void hideProgress() {
		if (progressDepth > 0) {
			progressDepth--;
		}
		if (progressDepth == 0) {
			dismissProgress();
		}
	}

	/**
	 * Closes the dialog however many shows are still outstanding, and resets the depth. A pending
	 * timeout goes with it, so it cannot hide a later dialog.
	 */
	public void dismissProgress() {
		progressDepth = 0;
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler = null;
			timeoutTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressShowing = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private final class DismissRunnable implements Runnable {
		@Override
		public void run() {
			// A timeout counts as one hide, so a dialog shown twice stays open after it fires. The
			// handler fields are then cleared, which dismissProgress has already done if the depth
			// reached zero.
			BaseActivity.this.hideProgress();
			BaseActivity.this.timeoutHandler = null;
			BaseActivity.this.timeoutTask = null;
		}
	}

}
