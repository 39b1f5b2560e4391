package jp.solnodex.InAppPurchase;

import android.app.Activity;
import android.os.Handler;

/**
 * Gets Google Play's answers from {@link ResponseHandler}. Each callback runs through the Handler
 * given here, on the thread that created it.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
