/*
 * Callbacks a screen implements to receive billing results: a pending intent with its intent to
 * start, a change notice, and the response code of a purchase request or another billing request.
 */
package org.belrenex.android.toast;

import android.app.PendingIntent;
import android.content.Intent;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.service.BillingService;

/**
 * The screen that is told about billing responses through PurchaseNotifier.
 */
public interface PurchaseObserver {
	void startPendingIntent(PendingIntent pendingIntent, Intent intent);

	void notifyChanged();

	void onPurchaseResponse(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode);

	void onBillingResponse(BillingService.BillingRequest request, BillingConstants.ResponseCode responseCode);
}
