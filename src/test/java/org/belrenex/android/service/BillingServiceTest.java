/*
 * Checks purchases through BillingService against the test store, MarketBilling. Each test
 * installs an observer that records every callback as a line in the told list, so the assertions
 * read which answers reached it and in what order. By default the store answers canceled and
 * premium stays off, even after restoring transactions. An item marked owned turns premium on at
 * once and lifts the article limit.
 */
package org.belrenex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.MarketBilling;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.AppHost;
import org.belrenex.android.BillingConstants;
import org.belrenex.android.BillingConstants.ResponseCode;
import org.belrenex.android.data.PurchaseNotifier;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.toast.PurchaseObserver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	private final List<String> told = new ArrayList<String>();
	private BillingService billing;

	@Before
	public void setUp() {
		PurchaseNotifier.setObserver(new PurchaseObserver() {
			// Left empty, so a pending intent from the store starts no screen during the test.
			public void startPendingIntent(PendingIntent pendingIntent, Intent intent) {
			}

			// The callbacks are synchronized because notifyChanged can arrive later than the
			// purchase call, as the wait in the second test shows.
			public synchronized void notifyChanged() {
				told.add("changed");
			}

			public synchronized void onPurchaseResponse(BillingService.PurchaseRequest request, ResponseCode code) {
				told.add(request.getItemId() + " " + code);
			}

			public synchronized void onBillingResponse(BillingService.BillingRequest request, ResponseCode code) {
				told.add("restore " + code);
			}
		});
		billing = new BillingService();
		billing.setContext(AppHost.app());
	}

	@Test
	public void purchaseGoesToTheStoreWhichAnswersUnpaid() {
		billing.requestPurchase(BillingConstants.PREMIUM_ITEM_ID);
		// Exactly one callback: the purchase response with the store's canceled code, and no
		// change notice.
		assertEquals("[" + BillingConstants.PREMIUM_ITEM_ID + " RESULT_USER_CANCELED]", told.toString());
		assertFalse(LimitationHelper.isPremium(AppHost.app()));
		billing.restoreTransactions();
		assertFalse(LimitationHelper.isPremium(AppHost.app()));
	}

	@Test
	public void itemTheStoreHoldsAsBoughtTurnsPremiumOn() {
		MarketBilling.setOwned(BillingConstants.PREMIUM_ITEM_ID);
		billing.requestPurchase(BillingConstants.PREMIUM_ITEM_ID);
		// Premium is already on when requestPurchase returns, while the change notice may arrive
		// later.
		assertTrue(LimitationHelper.isPremium(AppHost.app()));
		assertTrue(AppHost.runUntil(() -> told.contains("changed"), 5000));
		assertTrue(told.contains(BillingConstants.PREMIUM_ITEM_ID + " RESULT_OK"));
		// premium opens every article
		for (int i = 0; i <= LimitationHelper.FREE_ARTICLES; i++) {
			assertTrue(LimitationHelper.canAccessArticle(AppHost.app()));
		}
	}
}
