/*
 * Passes billing results from BillingService to one static PurchaseObserver, on that observer's
 * Handler thread. Each static entry point wraps its arguments in an anonymous Answer. Answer.post
 * takes the observer registered at that moment and posts a Runnable that calls the matching
 * callback. register replaces any earlier observer, so only the latest one gets answers.
 */
package jp.solnodex.InAppPurchase;

import android.util.Log;

/**
 * Hands the answers that BillingService gets from Google Play on to the PurchaseObserver that is
 * registered when they come. Answers that come while none is registered are dropped.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * Written only by register and unregister, under the class lock.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        Log.d(TAG, "register");
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        Log.d(TAG, "unregister");
        sPurchaseObserver = null;
    }

    /** One answer, run through the observer's Handler. */
    private abstract static class Answer {
        abstract void deliver(PurchaseObserver observer);

        void post() {
            // Read once into a local, so the callback goes to the observer registered at posting
            // time, even if it is unregistered before the Runnable runs.
            final PurchaseObserver observer = sPurchaseObserver;
            if (observer != null) {
                observer.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(observer);
                    }
                });
            }
        }
    }

    /**
     * The answer to a billing-supported check, with the item type that was asked about, null for
     * the default type.
     */
    static void checkBillingSupportedResponse(final boolean supported, final String type) {
        new Answer() {
            @Override
            void deliver(PurchaseObserver observer) {
                observer.onBillingSupported(supported, type);
            }
        }.post();
    }

    static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload) {
        new Answer() {
            @Override
            void deliver(PurchaseObserver observer) {
                // The quantity is always 1, since each order in a broadcast is reported on its
                // own.
                observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
                        developerPayload);
            }
        }.post();
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        new Answer() {
            @Override
            void deliver(PurchaseObserver observer) {
                observer.onRequestPurchaseResponse(request, responseCode);
            }
        }.post();
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        new Answer() {
            @Override
            void deliver(PurchaseObserver observer) {
                observer.onRestoreTransactionsResponse(request, responseCode);
            }
        }.post();
    }
}
