/*
 * Splash screen that chooses the first screen. With no stored user credentials, it clears the
 * session, starts the dictionary load service and opens the terms screen after five seconds.
 * Otherwise it checks premium status when needed. It opens the dictionary at once if data is
 * loaded, or else when the sync manager reports completion or the user taps. touchPending lets
 * only the first of those two open it.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.InAppBillingActivity;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.data.SyncListener;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.service.LoadService;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.limitation.LimitationHelper;

public class LaunchActivity extends InAppBillingActivity {
	private final LoadCallback loadCallback = new LoadCallback();
	/**
	 * Cleared by whichever of a tap or the load callback opens the dictionary first.
	 */
	private boolean touchPending;
	/**
	 * True only when no user is registered; taps are ignored then, and the terms screen opens
	 * instead.
	 */
	private boolean dataLoading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		touchPending = true;
		// Flurry continues the same session if the app comes back within 20 seconds.
		FlurryAgent.setContinueSessionMillis(20000L);

		// load start controller
		routeStart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void routeStart() {
		dataLoading = hasNoRegisteredUser();
		if (hasNoRegisteredUser()) {
			SessionManager.clearSession(this);
			startDictionaryLoad();
			// The terms screen follows after the splash delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A splash left before the delay opens nothing.
					if (!isFinishing()) {
						openActivityAndFinish(TermsActivity.class, null);
					}
				}
			}, 5000L);

		} else {
			if (!LimitationHelper.isPremium(this)) {
				checkPremiumPurchase();
			}
			if (VocabApplication.getInstance().isDataLoaded()) {
				// The bundle from this path carries no isShowLSU flag.
				openDictionary(false);

			} else
				registerLoadCallback();
		}
	}

	private void startDictionaryLoad() {
		Intent i = new Intent(VocabApplication.getInstance(), LoadService.class);
		i.setAction("org.belrenex.android.ACTION_LOAD_DICTIONARY");
		startService(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added again after a pause while the data load is still awaited.
		if (!dataLoading && !VocabApplication.getInstance().isDataLoaded()) {
			registerLoadCallback();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the listener so onComplete cannot open the dictionary while the screen is
		// paused.
		VocabApplication.getInstance().getSyncManager().removeListener(loadCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean hasNoRegisteredUser() {
		// A user counts as registered when the credentials table yields a first _id.
		return VocabDbHelper.readFirst(getContentResolver().query(
				VocabUris.UserCredentialsUris.contentUri, new String[] {"_id"}, null, null,
				null), Long.class) == null;
	}

	protected void registerLoadCallback() {
		VocabApplication.getInstance().getSyncManager().addListener(loadCallback);
	}

	private final class LoadCallback implements SyncListener {
		@Override
		public void onComplete() {
			// Runs on the UI thread, so the flag check and the dictionary start happen on the same
			// thread as taps.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shares the tap's guard, so the dictionary opens once.
					if (touchPending) {
						touchPending = false;
						openDictionary(true);
					}
				}
			});
		}
	}

	private void openActivityAndFinish(Class<? extends Activity> aClass,
			Bundle aBundle) {
		// Marks the app as launched, then finishes the splash so back does not return to it.
		VocabApplication.getInstance().setLaunched(true);
		Intent i = new Intent(getApplication(), aClass);
		i.putExtra("vocab_bundle", aBundle);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first touch down counts, and only for a registered user.
		if (!dataLoading && touchPending
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			touchPending = false;
			openDictionary(true);
		}
		return super.onTouchEvent(event);
	}

	private void openDictionary(boolean isShowLSUActivity) {
		Bundle bundle = new Bundle();
		// Only a tap or load completion sets isShowLSU; the direct open passes an empty bundle.
		if (isShowLSUActivity)
			bundle.putBoolean("isShowLSU", true);
		openActivityAndFinish(DictionaryActivity.class, bundle);
	}
}
