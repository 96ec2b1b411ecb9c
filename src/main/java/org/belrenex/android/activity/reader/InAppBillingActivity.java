/*
 * Base screen for buying premium. It creates one BillingService on first use, sends restore and
 * purchase requests through it, and receives the results as a PurchaseObserver. It registers with
 * PurchaseNotifier in onStart and removes itself in onStop, so responses reach it only while it is
 * started. The default callbacks only log, and subclasses override them to react.
 */
package org.belrenex.android.activity.reader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.data.PurchaseNotifier;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.toast.PurchaseObserver;
import org.belrenex.android.util.AppLog;

/**
 * Screen that can buy premium: requests go through BillingService, and the responses come back
 * through PurchaseNotifier while the screen is started.
 */
public abstract class InAppBillingActivity extends BaseActivity implements PurchaseObserver {
	private BillingService billingService;

	/**
	 * Created on first use and given the application context, not the activity, so the service
	 * never holds a reference to this screen.
	 */
	private BillingService getBillingService() {
		if (billingService == null) {
			billingService = new BillingService();
			billingService.setContext(getApplicationContext());
		}
		return billingService;
	}

	@Override
	protected void onStart() {
		super.onStart();
		PurchaseNotifier.setObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PurchaseNotifier.clearObserver(this);
	}

	/**
	 * Asks the store which items this account owns; premium follows from the answer.
	 */
	protected void checkPremiumPurchase() {
		getBillingService().restoreTransactions();
	}

	protected void buyPremium() {
		getBillingService().requestPurchase(BillingConstants.PREMIUM_ITEM_ID);
	}

	@Override
	public void startPendingIntent(PendingIntent pendingIntent, Intent intent) {
		try {
			// Launches the store's pending intent with no flag changes. A failure to send is only
			// logged and is not shown to the user.
			startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			AppLog.error(e);
		}
	}

	@Override
	public void notifyChanged() {
		AppLog.info("Purchases changed");
	}

	@Override
	public void onPurchaseResponse(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode) {
		AppLog.info("Purchase of " + request.getItemId() + ": " + responseCode);
	}

	@Override
	public void onBillingResponse(BillingService.BillingRequest request, BillingConstants.ResponseCode responseCode) {
		AppLog.info("Billing response: " + responseCode);
	}
}
