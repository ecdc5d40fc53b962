/*
 * Parses Google Play's purchase JSON once, in the constructor. It reads productId and
 * purchaseToken, then treats developerPayload, when present, as JSON holding mid, user info and
 * purchase type under HSGoogleIAPService's keys. The raw JSON and signature are kept as given, and
 * everything else is read-only after construction.
 */
package com.tormerio.iap.googleplay;

import com.tormerio.iap.HSIAPManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase: the purchase data as Google Play signed it, its signature, and what
 * doPurchase wrote into the developer payload.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    final String token;
    /**
     * Stays "" when there is no payload; optString also gives "" when the key is absent.
     */
    private String mid = "";
    private JSONObject userInfo;
    private HSIAPManager.HSIAPPurchaseType purchaseType;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString returns "" for a missing key instead of throwing.
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        String developerPayload = json.optString("developerPayload");
        if (!developerPayload.isEmpty()) {
            // A payload that is not JSON throws JSONException out of the constructor.
            JSONObject payload = new JSONObject(developerPayload);
            mid = payload.optString(HSGoogleIAPService.IAP_EXTRA_DATA_MID);
            userInfo = payload.optJSONObject(HSGoogleIAPService.IAP_EXTRA_DATA_USER_INFO);
            if (payload.has(HSGoogleIAPService.IAP_EXTRA_DATA_PURCHASE_TYPE)) {
                // valueOf throws IllegalArgumentException for a name other than NORMAL or GIFT;
                // when the key is absent, purchaseType stays null.
                purchaseType = HSIAPManager.HSIAPPurchaseType.valueOf(payload.getString(HSGoogleIAPService.IAP_EXTRA_DATA_PURCHASE_TYPE));
            }
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getMid() {
        return mid;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public HSIAPManager.HSIAPPurchaseType getPurchaseType() {
        return purchaseType;
    }
}
