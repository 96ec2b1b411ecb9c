/*
 * Stand-in for the app store's billing side, which is not on this machine. It answers billing
 * requests in process: purchases answer unpaid (user cancelled) and no item is owned, unless a
 * test's own call to setOwned made the store hold one.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class MarketBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    private static final ArrayList<String> owned = new ArrayList<String>();

    private MarketBilling() {
    }

    /** For tests only: the store then holds the item as bought. */
    public static synchronized void setOwned(String itemId) {
        owned.add(itemId);
    }

    /**
     * BILLING_REQUEST names the request: CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE (with ITEM_ID)
     * or RESTORE_TRANSACTIONS. The answer carries RESPONSE_CODE, and OWNED_ITEMS for a restore.
     */
    public static synchronized Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        int code;
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            code = RESULT_OK;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            // A purchase answers its outcome at once here; the store's REQUEST_PURCHASE answers a
            // PURCHASE_INTENT and REQUEST_ID, and the outcome comes later by broadcast.
            code = owned.contains(request.getString("ITEM_ID")) ? RESULT_OK : RESULT_USER_CANCELED;
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            code = RESULT_OK;
            response.putStringArrayList("OWNED_ITEMS", new ArrayList<String>(owned));
        } else {
            code = RESULT_DEVELOPER_ERROR;
        }
        response.putInt("RESPONSE_CODE", code);
        return response;
    }
}
