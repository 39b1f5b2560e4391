// Stand-in for Google Play's in-app billing service (version 2), which cannot be had here. It
// answers requests as Google Play does, by reply and broadcast, and charges nothing: a purchase is
// cancelled unless a test's own call to setPaid(true) says the user pays. Paid orders are signed
// with an RSA key that the stand-in makes.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class MarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context mContext;
    private final KeyPair mKeyPair;
    private final JSONArray mPaidOrders = new JSONArray();
    private boolean mPaid;
    private long mLastRequestId;

    public MarketBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeyPair = generator.generateKeyPair();
    }

    /** Whether the user pays for the purchases that follow; only a test sets it. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle reply = new Bundle();
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            return reply;
        }
        // A purchase, or else a restore: answered by broadcast.
        int code = RESULT_OK;
        try {
            if ("REQUEST_PURCHASE".equals(method) && mPaid) {
                JSONObject order = new JSONObject()
                        .put("orderId", "order." + (mPaidOrders.length() + 1))
                        .put("packageName", packageName)
                        .put("productId", request.getString("ITEM_ID"))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", request.getString("DEVELOPER_PAYLOAD", ""));
                mPaidOrders.put(order);
                sendOrders(packageName, new JSONArray().put(order));
            } else if ("REQUEST_PURCHASE".equals(method)) {
                code = RESULT_USER_CANCELED;
            } else if (mPaidOrders.length() > 0) {
                sendOrders(packageName, mPaidOrders);
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        long requestId = ++mLastRequestId;
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putLong("REQUEST_ID", requestId);
        mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .setPackage(packageName)
                .putExtra("request_id", requestId)
                .putExtra("response_code", code));
        return reply;
    }

    private void sendOrders(String packageName, JSONArray orders)
            throws JSONException, GeneralSecurityException {
        String signedData = new JSONObject().put("orders", orders).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeyPair.getPrivate());
        signer.update(signedData.getBytes(StandardCharsets.UTF_8));
        mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .setPackage(packageName)
                .putExtra("inapp_signed_data", signedData)
                .putExtra("inapp_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
    }
}
