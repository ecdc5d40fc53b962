// Stand-in for Google Play's billing service, which can't be had here. It keeps orders and owned
// purchases in memory. It answers unpaid: every buy ends in "user cancelled" and nothing is owned,
// unless a test's own call to setPaid(true) marks buys paid. A paid buy is signed with the
// stand-in's own key pair and owned until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final Context context;
    private final KeyPair keyPair;
    private boolean paid = false;
    private int orderCount = 0;
    // Orders waiting for the buyer's answer, by order id: {sku, type, developer payload, package}.
    private final Map<String, String[]> orders = new HashMap<>();
    // Owned purchases by token: {type, sku, purchase data, signature}.
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public BillingServiceStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /**
     * Only a test's own call sets this: the buys answered after it are paid.
     */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // Ownership here spans all packages; Google Play checks only the calling app's purchases.
        if (isOwned(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        String orderId = "GPA.stand-in." + (++orderCount);
        orders.put(orderId, new String[]{sku, type, developerPayload, packageName});
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("orderId", orderId);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orderCount, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * What the buyer's screen hands back for the buy intent of getBuyIntent: the activity result's
     * data. Unpaid, the buy is cancelled by the user.
     */
    public synchronized Intent buyResult(Intent buyIntent) throws JSONException, GeneralSecurityException {
        String orderId = buyIntent.getStringExtra("orderId");
        String[] order = orders.remove(orderId);
        if (order == null || !paid) {
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject()
                .put("orderId", orderId)
                .put("packageName", order[3])
                .put("productId", order[0])
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", order[2])
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
        signer.initSign(keyPair.getPrivate());
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(token, new String[]{order[1], order[0], purchaseData, signature});
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }

    private boolean isOwned(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
