/*
 * Relays billing events to one PurchaseObserver held in a static field shared by every caller. The
 * UI registers with setObserver and drops it with clearObserver; the dispatch methods call the
 * observer on the caller's thread, and notifyObserverAsync calls notifyChanged on a fresh thread.
 * When no observer is set, events are dropped, with only dispatchPendingIntent logging it.
 */
package org.belrenex.android.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.toast.PurchaseObserver;

public class PurchaseNotifier {
    private static PurchaseObserver observer;

    public static synchronized void setObserver(PurchaseObserver anObserver) {
        observer = anObserver;
    }

    public static synchronized void clearObserver(PurchaseObserver anObserver) {
        observer = null;
    }

    public static void dispatchPendingIntent(PendingIntent pendingIntent, Intent intent ) {
        if (observer == null) {
            AppLog.debug("UI is not running");
        } else {
            observer.startPendingIntent(pendingIntent, intent);
        }
    }

    /**
     * Notifies the observer, if any, on a new background thread.
     */
    public static void notifyObserverAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The class lock is the same monitor that setObserver and clearObserver take, so
                // notifyChanged waits out a registration change that is in progress.
                synchronized(PurchaseNotifier.class) {
                    if (observer != null)
                        observer.notifyChanged();
                }
            }
        }).start();
    }

    public static void dispatchPurchaseRequest(Context context, BillingService.PurchaseRequest request,
                                BillingConstants.ResponseCode responseCode) {
        if (observer != null)
            observer.onPurchaseResponse(request, responseCode);
    }

    public static void dispatchBillingRequest(Context context, BillingService.BillingRequest request,
            BillingConstants.ResponseCode responseCode) {
        if (observer != null)
            observer.onBillingResponse(request, responseCode);
    }
}
