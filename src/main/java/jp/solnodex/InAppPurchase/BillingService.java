/*
 * Sends in-app billing requests to Google Play's billing service and turns its answers into
 * ResponseHandler calls. A public method builds a BillingRequest and calls runRequest. runRequest
 * either sends the request at once through the connected IMarketBillingService, or queues it in
 * mPendingRequests and binds; onServiceConnected then drains that queue. A sent request waits in
 * mSentRequests, keyed by its reply's REQUEST_ID, until the RESPONSE_CODE broadcast removes it and
 * calls its responseCodeReceived. PURCHASE_STATE_CHANGED broadcasts are saved to a private file
 * and to PurchaseDatabase before reaching the observer, and setContext must come before any
 * request because binding, the package name and that file all use mContext.
 */
package jp.solnodex.InAppPurchase;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's in-app billing service (version 2 of its protocol): binds to it, sends each
 * request as a Bundle and hands the answers on through {@link ResponseHandler}. A request made
 * before the service is connected waits for the connection.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * Name of the app-private file that holds the signed data and signature of the latest purchase
     * broadcast; each broadcast overwrites it.
     */
    private static final String LOCAL_PURCHASE_FILE = "purchase";

    private Context mContext;
    private IMarketBillingService mService;
    private boolean mBound;

    /**
     * Requests made before the service is connected, sent first in, first out by
     * onServiceConnected.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests Google Play accepted, keyed by the REQUEST_ID of its reply, until their
     * RESPONSE_CODE broadcast arrives.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                // Removing the entry makes a repeated broadcast for the same id do nothing; a
                // missing request_id reads as -1 and finds no request unless a reply carried that
                // id.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
                if (request != null) {
                    // A missing or out-of-range response_code becomes RESULT_ERROR through
                    // Consts.ResponseCode.valueOf.
                    request.responseCodeReceived(
                            Consts.ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
                }
            } else {
                // The receiver's filter admits only the two billing actions, so any other action
                // here is a purchase state change.
                purchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
                        intent.getStringExtra("inapp_signature"));
            }
        }
    };

    public void setContext(Context context) {
        mContext = context;
    }

    /** One request to Google Play: sent now, or once the service is connected. */
    abstract class BillingRequest {
        private final String mMethod;
        final String mItemType;

        BillingRequest(String method, String itemType) {
            mMethod = method;
            mItemType = itemType;
        }

        /**
         * Returns true when the request was accepted now or was queued for the connection, and
         * false when Google Play refused it or binding failed; a failure returned here never
         * reaches responseCodeReceived, so that false is the caller's only result.
         */
        boolean runRequest() {
            if (mService != null) {
                return run() == Consts.ResponseCode.RESULT_OK;
            }
            // When already bound, no new bind is made and the request just waits for the next
            // onServiceConnected.
            if (!mBound && !bindToMarketBilling()) {
                return false;
            }
            mPendingRequests.add(this);
            return true;
        }

        /** Sends the request: RESULT_OK when Google Play took it, else the code that ends it. */
        Consts.ResponseCode run() {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", mMethod);
            request.putInt("API_VERSION", 2);
            request.putString("PACKAGE_NAME", mContext.getPackageName());
            // ITEM_TYPE is left out for a null type, as with checkBillingSupported() and
            // RestoreTransactions.
            if (mItemType != null) {
                request.putString("ITEM_TYPE", mItemType);
            }
            addParams(request);
            try {
                return sent(mService.sendBillingRequest(request));
            } catch (RemoteException e) {
                Log.d(TAG, "billing service failed: " + e);
                // Clearing mService makes later requests queue for the next onServiceConnected
                // instead of calling the failed binder again; mBound stays true, so no new bind is
                // attempted.
                mService = null;
                return Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
            }
        }

        void addParams(Bundle request) {
        }

        /** Keeps the request until Google Play's RESPONSE_CODE broadcast answers it. */
        Consts.ResponseCode sent(Bundle reply) {
            // The immediate reply only says whether Google Play took the request; the outcome
            // comes later by broadcast.
            Consts.ResponseCode code = replyCode(reply);
            Log.d(TAG, mMethod + " sent: " + code);
            if (code == Consts.ResponseCode.RESULT_OK) {
                // Only accepted requests are kept, since only they get a RESPONSE_CODE broadcast
                // carrying this id.
                mSentRequests.put(reply.getLong("REQUEST_ID"), this);
            }
            return code;
        }

        /**
         * Called with the broadcast's code, or directly by onServiceConnected with the failing
         * code of a queued request.
         */
        abstract void responseCodeReceived(Consts.ResponseCode responseCode);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported(String itemType) {
            super("CHECK_BILLING_SUPPORTED", itemType);
        }

        /** The reply itself is the answer. */
        @Override
        Consts.ResponseCode sent(Bundle reply) {
            // The reply already holds the answer, so the request is never put in mSentRequests,
            // and returning RESULT_OK keeps onServiceConnected from reporting it a second time.
            responseCodeReceived(replyCode(reply));
            return Consts.ResponseCode.RESULT_OK;
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Any code other than RESULT_OK, including RESULT_ERROR from a missing code, counts as
            // unsupported.
            ResponseHandler.checkBillingSupportedResponse(
                    responseCode == Consts.ResponseCode.RESULT_OK, mItemType);
        }
    }

    public class RequestPurchase extends BillingRequest {
        final String mProductId;
        final String mDeveloperPayload;

        RequestPurchase(String productId, String itemType, String developerPayload) {
            super("REQUEST_PURCHASE", itemType);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString("ITEM_ID", mProductId);
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super("RESTORE_TRANSACTIONS", null);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    private static Consts.ResponseCode replyCode(Bundle reply) {
        // A missing RESPONSE_CODE reads as -1, which Consts maps to RESULT_ERROR.
        return Consts.ResponseCode.valueOf(reply.getInt("RESPONSE_CODE", -1));
    }

    private boolean bindToMarketBilling() {
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        // Limits the bind to Google Play's package.
        intent.setPackage("com.android.vending");
        try {
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.d(TAG, "could not bind to the billing service: " + e);
        }
        if (mBound) {
            IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
            filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
            // The receiver is registered only while bound, which matches unbind unregistering it
            // only in that case.
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        return mBound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "billing service connected");
        mService = IMarketBillingService.Stub.asInterface(service);
        // mService is checked again on each pass because run() clears it on a RemoteException;
        // requests still in the queue then wait for the next connection.
        while (mService != null && !mPendingRequests.isEmpty()) {
            BillingRequest request = mPendingRequests.removeFirst();
            Consts.ResponseCode code = request.run();
            // The caller of a queued request already got true from runRequest, so a failure is
            // reported through responseCodeReceived instead.
            if (code != Consts.ResponseCode.RESULT_OK) {
                request.responseCodeReceived(code);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "billing service disconnected");
        // Requests made after this are queued, because mBound is still true.
        mService = null;
    }

    public boolean checkBillingSupported() {
        return checkBillingSupported(null);
    }

    public boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    public void unbind() {
        if (mBound) {
            mContext.unregisterReceiver(mReceiver);
            mContext.unbindService(this);
            // Clearing mBound makes the next request bind and register the receiver again.
            mBound = false;
        }
        mService = null;
    }

    /** Keeps the signed data and signature, records each order and hands it on. */
    private void purchaseStateChanged(String signedData, String signature) {
        // Written first, so the receipt is kept even when the JSON below fails to parse; a null
        // signature becomes "" because DataOutputStream.writeUTF throws on null.
        writeLocalPurchaseFile(signedData, signature == null ? "" : signature);
        PurchaseDatabase db = new PurchaseDatabase(mContext);
        try {
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An unknown purchaseState number counts as CANCELED.
                Consts.PurchaseState state = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
                String productId = order.getString("productId");
                long purchaseTime = order.getLong("purchaseTime");
                // A missing developerPayload stays null rather than becoming a string.
                String developerPayload = order.optString("developerPayload", null);
                // Example:
                // {"orders":[{"orderId":"a","productId":"gem","purchaseState":0,"purchaseTime":5}]}
                // gives one PURCHASED row for gem and one observer call with a null payload; a bad
                // order stops the loop, and the orders before it stay recorded.
                db.insertOrder(order.getString("orderId"), productId, state, purchaseTime,
                        developerPayload);
                ResponseHandler.purchaseResponse(state, productId, purchaseTime, developerPayload);
            }
        } catch (JSONException e) {
            Log.d(TAG, "bad purchase data: " + e);
        } finally {
            // Closed on every path, a parse error included.
            db.close();
        }
    }

    private void writeLocalPurchaseFile(String signedData, String signature) {
        try (DataOutputStream out = new DataOutputStream(
                mContext.openFileOutput(LOCAL_PURCHASE_FILE, Context.MODE_PRIVATE))) {
            // The data is written as a length followed by its bytes because writeUTF allows at
            // most 65535 encoded bytes; the shorter signature still goes through writeUTF.
            byte[] data = signedData.getBytes(StandardCharsets.UTF_8);
            // Example: signed data "ab" with signature "" is stored as 00 00 00 02, 'a', 'b', then
            // 00 00.
            out.writeInt(data.length);
            out.write(data);
            out.writeUTF(signature);
        } catch (IOException e) {
            Log.d(TAG, "could not write the local purchase file: " + e);
        }
    }

    /** The signed data and signature of the last purchase, both "" when there is none. */
    private String[] readLocalPurchaseFile() {
        try (DataInputStream in = new DataInputStream(mContext.openFileInput(LOCAL_PURCHASE_FILE))) {
            // Reads back in the order written: the length, the data bytes, then the signature.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new String[] {new String(data, StandardCharsets.UTF_8), in.readUTF()};
        } catch (IOException e) {
            // A missing or truncated file gives two empty strings.
            return new String[] {"", ""};
        }
    }

    public String getReceipt() {
        // Each getter reads the file again, so it reflects the latest broadcast, or a deletion, at
        // once.
        return readLocalPurchaseFile()[0];
    }

    public String getSignature() {
        return readLocalPurchaseFile()[1];
    }

    public void deleteLocalPurchaseFile() {
        // Afterwards getReceipt and getSignature return "" until the next purchase broadcast.
        mContext.deleteFile(LOCAL_PURCHASE_FILE);
    }
}
