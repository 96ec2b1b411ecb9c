/*
 * Builds each billing request as a Bundle naming its method, sends it to the store synchronously
 * through MarketBilling, and turns the integer response code into a ResponseCode. When a purchase
 * or restore confirms the premium item, premium is saved in LimitationHelper and observers are
 * notified before the response is dispatched through PurchaseNotifier. The service is created with
 * new and given a context through setContext, not bound, so the context must be set before any
 * request runs.
 */
package org.belrenex.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.MarketBilling;

import java.util.ArrayList;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.BillingConstants.ResponseCode;
import org.belrenex.android.data.PurchaseNotifier;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.util.AppLog;

/**
 * Sends billing requests to the store and hands the responses to PurchaseNotifier. Premium is
 * switched on only when the store reports the premium item as bought.
 */
public class BillingService extends Service {
	/**
	 * Used by the inner requests for preferences and dispatch. It is null until setContext is
	 * called.
	 */
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void requestPurchase(String itemId) {
		// Runs on the caller's thread and returns only after the response has been handled.
		new PurchaseRequest(itemId).run();
	}

	public void restoreTransactions() {
		new RestoreTransactions().run();
	}

	/**
	 * One request to the store.
	 */
	public abstract class BillingRequest {
		private final String method;

		protected BillingRequest(String method) {
			this.method = method;
		}

		protected void addParams(Bundle request) {
		}

		/**
		 * Shared steps for every request: the subclass adds its parameters, the code is read and
		 * logged, and then the subclass handles the result. A missing RESPONSE_CODE reads as 0 and
		 * so maps to RESULT_OK.
		 */
		void run() {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			addParams(request);
			Bundle response = MarketBilling.sendBillingRequest(request);
			ResponseCode code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
			AppLog.info("Billing " + method + ": " + code);
			responseReceived(response, code);
		}

		protected abstract void responseReceived(Bundle response, ResponseCode code);
	}

	public class PurchaseRequest extends BillingRequest {
		private final String itemId;

		public PurchaseRequest(String itemId) {
			super("REQUEST_PURCHASE");
			this.itemId = itemId;
		}

		public String getItemId() {
			return itemId;
		}

		@Override
		protected void addParams(Bundle request) {
			request.putString("ITEM_ID", itemId);
		}

		@Override
		protected void responseReceived(Bundle response, ResponseCode code) {
			// Both conditions must hold, so a successful purchase of any other item never switches
			// premium on.
			if (code == ResponseCode.RESULT_OK && BillingConstants.PREMIUM_ITEM_ID.equals(itemId)) {
				LimitationHelper.setPremium(context);
				PurchaseNotifier.notifyObserverAsync();
			}
			// Dispatched for every outcome, after premium has been saved, so an observer that
			// checks isPremium here already sees the new state.
			PurchaseNotifier.dispatchPurchaseRequest(context, this, code);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		public RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		protected void responseReceived(Bundle response, ResponseCode code) {
			ArrayList<String> owned = response.getStringArrayList("OWNED_ITEMS");
			// Premium follows only from an OK answer whose owned list contains the premium id. A
			// missing list counts as owning nothing.
			if (code == ResponseCode.RESULT_OK && owned != null
					&& owned.contains(BillingConstants.PREMIUM_ITEM_ID)) {
				LimitationHelper.setPremium(context);
				PurchaseNotifier.notifyObserverAsync();
			}
			PurchaseNotifier.dispatchBillingRequest(context, this, code);
		}
	}
}
