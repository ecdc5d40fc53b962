/*
 * Mutable record of one purchase: identifiers, receipt, signature, verification state and optional
 * user JSON, with string fields starting as empty strings.
 */
package com.tormerio.iap;

import org.json.JSONObject;

public class HSIAPPurchase {

    public enum PurchaseMarket{
        GOOGLE,
        PAYPAL
    }

    public String mid="";
    public PurchaseMarket purchaseMarket;
    public String payment="";
    public String productID="";
    public String  receipt="";
    public int verified = 0;
    public long verifyTime = 0;
    public String signature = "";
    public JSONObject userInfo;

}
