/*
 * Runs the Google Play billing flow: it starts a purchase screen, records the result, has a server
 * check the receipt on a background thread, and consumes the item when the rules call for it. A
 * single instance holds the shared state: the IabHelper, the two product lists that decide the
 * item type and consumption, the device and app ids, and a per-product "still needs verification"
 * flag kept in SharedPreferences. getInstance and then start must run before the other calls,
 * because start creates the IabHelper and the handler that every verification is posted to.
 * Purchases go through PurchaseActivity, come back through onIabPurchaseFinished, and are written
 * to the database with verified 0 before verification is queued. Restores run after setup succeeds
 * and at each session start; they re-verify owned consumables and flagged subscriptions, so failed
 * checks are retried later.
 */
package com.tormerio.iap.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tormerio.app.analytics.HSAnalytics;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.utils.HSInstallationUtils;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.HSServerAPIConnection;
import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.iap.HSIAPManager;
import com.tormerio.iap.HSIAPPurchase;
import com.tormerio.iap.data.HSIAPDBHelper;
import com.tormerio.iap.utils.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle purchase process: purchase - get receipt - verify - delivery HSIAPServiceListener ensures changing product's state
 */
public class HSGoogleIAPService {

    /**
     * Keys inside the JSON string that doPurchase sends as the "extraData" intent extra; this
     * class writes user_info and purchase_type.
     */
    public static final String IAP_EXTRA_DATA_MID = "mid";
    public static final String IAP_EXTRA_DATA_USER_INFO = "user_info";
    public static final String IAP_EXTRA_DATA_PURCHASE_TYPE = "purchase_type";

    /**
     * SharedPreferences file for the verification flags; each key is deviceID + "_" + sku +
     * PREFS_UPLOAD_TO_IHS_STATE, so device "d1" and sku "vip" give "d1_vip_UPLOAD_TO_IHS_STATE".
     */
    private static final String PREFS_IAP_STATE_FILE = "IAP_STATE";
    private static final String PREFS_UPLOAD_TO_IHS_STATE = "_UPLOAD_TO_IHS_STATE";
    /**
     * Key names for the verification server: data, meta.code, meta.success_type and
     * meta.error_type are read from the reply, and the others are written into the POST body.
     */
    private static final String IAP_DATA_KEY_DATA = "data";
    private static final String IAP_DATA_KEY_META = "meta";
    private static final String IAP_DATA_KEY_CODE = "code";
    private static final String IAP_DATA_KEY_RECEIPTDATA = "receipt_data";
    private static final String IAP_DATA_KEY_PRODUCTID = "product_id";
    private static final String IAP_DATA_KEY_RECEIPT = "receipt";
    private static final String IAP_DATA_KEY_APPID = "app_id";
    private static final String IAP_DATA_KEY_BUNDLEID = "bundle_id";
    private static final String IAP_DATA_KEY_PLATFORM = "platform";
    private static final String IAP_DATA_KEY_PAYMENT = "source";
    private static final String IAP_DATA_KEY_DEVICE_ID = "device_id";
    private static final String IAP_DATA_KEY_SIGNATURE = "receipt_signature";
    private static final String IAP_DATA_KEY_ERRORTYPE = "error_type";
    private static final String IAP_DATA_KEY_SUCCESSTYPE = "success_type";
    private static final String IAP_DATA_KEY_USER_INFO = "user_info";
    private static final String IAP_DATA_KEY_PURCHASE_TYPE = "type";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static HSGoogleIAPService instance;
    /**
     * Incremented before each purchase launch, so every PurchaseActivity gets a new requestCode;
     * starting at 10000, the first purchase sends 10001.
     */
    private static int RC_REQUEST = 10000;
    /**
     * Obtained once in the constructor; updateDB writes each purchase record through it.
     */
    private final HSIAPDBHelper dbHelper;
    protected Context context;
    /**
     * Runs receipt verification; its looper backs assetThreadHandler, so queued verifications run
     * one at a time in the order they were posted.
     */
    private HandlerThread handlerThread = new HandlerThread("Asset Thread");
    private Handler assetThreadHandler;
    private Integer appID;
    private String deviceID;
    private String packageName;
    /**
     * Set by doPurchase; a failed purchase result is reported under this id instead of one read
     * from the Purchase object.
     */
    private String currentPurchaseProductID;
    /**
     * A sku in either list is bought as "inapp" and any other sku as "subs"; only skus in
     * needConsumeProducts are consumed after a successful check and re-verified by every restore.
     */
    private ArrayList<String> needConsumeProducts = new ArrayList<>();
    private ArrayList<String> noNeedConsumeProducts = new ArrayList<>();

    // 购买完之后，给  receipt 发票校验  --------使用内购验证系统的校验 ，还是 IAP
    public boolean no_Verify_Purchase_For_Demo_Only = false;
    /**
     * Called without null checks, so it must be set before any purchase or verification result
     * arrives; the verification callbacks run on the asset thread.
     */
    public HSIAPServiceListener serviceListener = null;
    /**
     * Stays null until start, which purchase, restore, queryOwnedProducts and the purchase
     * callback all check for.
     */
    public IabHelper iabHelper;
    /**
     * Registered in start for the session-start event, so each new session re-runs restore and
     * retries pending verifications.
     */
    private INotificationObserver notificationObserver = new INotificationObserver() {
        @Override
        public void onReceive(String eventName, HSBundle notification) {
            L.line("event:" + eventName + " hsBundle:" + notification);
            restore();
        }
    };

    /**
     * ******** iap singleton *********
     */
    private HSGoogleIAPService() {
        L.l("init");
        // Only the context and the database helper are set here; the ids, product lists, IabHelper
        // and handler stay unset until start.
        context = HSApplication.getContext();
        dbHelper = HSIAPDBHelper.getInstance();
    }

    /**
     * The method is synchronized, so two threads calling it for the first time still get the same
     * instance.
     */
    public static synchronized HSGoogleIAPService getInstance() {
        if (instance == null) {
            instance = new HSGoogleIAPService();
        }
        return instance;
    }

    /**
     * Only "subs" purchases get a flag, and for any other type the call does nothing. It is set to
     * true right after a successful purchase and to false once the server gives a final answer
     * (code 200 without NeedRetry, or code 400).
     */
    public void saveNeedVerify(Purchase purchase, boolean upload_to_IHS_Service) {
        if (purchase.getItemType().equalsIgnoreCase("subs")) { // 如果INAPP类型的,会重复购买多次, 而此时SUBS类型的不能重复购买
            // 此状态不应该永久存在
            SharedPreferences prefs = context.getSharedPreferences(PREFS_IAP_STATE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes the flag synchronously, before the verification that may read it is
            // queued.
            editor.putBoolean(deviceID + "_" + purchase.getSku() + PREFS_UPLOAD_TO_IHS_STATE, upload_to_IHS_Service);
            editor.commit();
        }
    }

    public boolean needToVerify(String productID) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_IAP_STATE_FILE, Context.MODE_PRIVATE);
        // A missing key reads as false, so inapp items and subscriptions that were never flagged
        // never count as pending.
        return prefs.getBoolean(deviceID + "_" + productID + PREFS_UPLOAD_TO_IHS_STATE, false);
    }

    /**
     * Each call replaces the IabHelper and the product lists. Setup runs asynchronously: a failure
     * is only logged, and success triggers a restore.
     */
    public void start(Integer appID, String deviceID, ArrayList<String> needConsumeProducts, ArrayList<String> noNeedConsumeProducts, String packageName) {
        L.l("start");

        this.packageName = packageName;
        this.appID = appID;
        // A null device id becomes the four-letter string "null", so preference keys and the
        // server body always get a string.
        this.deviceID = (deviceID == null) ? "null" : deviceID;

        iabHelper = new IabHelper(context);

        changeConsumeProducts(needConsumeProducts, noNeedConsumeProducts);

        // Exceptions thrown while starting setup are swallowed; purchase, restore and
        // queryOwnedProducts try setup again themselves when isSetup is false.
        try {
            L.l("iabHelper startSetup");
            if (!iabHelper.isSetup()) {
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        if (!result.isSuccess()) {
                            L.l("onIabSetupFinished failed:" + result.getMessage());
                        } else {
                            restore();
                        }
                    }
                });
            }

        } catch (Exception e) {
        }

        HSGlobalNotificationCenter.addObserver("hs.app.session.SESSION_START", notificationObserver);

        // Thread.start may only be called once, so the isAlive check lets start be called again
        // without an exception.
        if (!handlerThread.isAlive()) {
            L.line("start,handlerThread");
            handlerThread.start();
            handlerThread.setPriority(Thread.NORM_PRIORITY);
        }
        // Created once, from the looper of the started thread; verifyAndConsume posts here, so
        // start must run before any purchase result or restore reaches verification.
        if (assetThreadHandler == null) {
            assetThreadHandler = new Handler(handlerThread.getLooper());
        }

    }

    /**
     * Replaces the consumable and non-consumable product lists; a null list becomes an empty one.
     */
    public void changeConsumeProducts(ArrayList<String> needConsumeProducts, ArrayList<String> noNeedConsumeProducts) {

        // The lists are kept by reference, so later changes the caller makes to them change how
        // skus are classified and consumed.
        this.needConsumeProducts = needConsumeProducts;
        if (this.needConsumeProducts == null) {
            this.needConsumeProducts = new ArrayList<>();
        }

        this.noNeedConsumeProducts = noNeedConsumeProducts;
        if (this.noNeedConsumeProducts == null) {
            this.noNeedConsumeProducts = new ArrayList<>();
        }
    }

    /**
     * given product id, start purchase
     */
    public void purchase(final String productID) {
        // With null userInfo, doPurchase sends {"device_id": deviceID} as the user info; with a
        // null type, no purchase_type is sent.
        purchase(productID, null, null);
    }

    /**
     * given product id, start purchase
     */
    public void purchase(final String productID, final HSIAPManager.HSIAPPurchaseType purchaseType) {
        // Same as the one-argument form, but the purchase type is passed on to the purchase
        // screen.
        purchase(productID, null, purchaseType);
    }

    /**
     * given product id, start purchase
     */
    public void purchase(final String productID, final JSONObject userInfo, final HSIAPManager.HSIAPPurchaseType purchaseType) {
        // Returns without calling the listener when the store app com.android.vending is not
        // installed.
        if (!HSInstallationUtils.isAppInstalled("com.android.vending")) {
            return;
        }

        // Failure codes from this class are negative: -1014 means there is no IabHelper, -1012
        // means setup failed again, and -1013 means another billing operation is running.
        if (iabHelper == null) {
            serviceListener.onPurchaseFailed(productID, -1014); // no iabHelper
        } else {
            // If setup was lost, it is redone first, and the purchase continues only from the
            // callback of a successful setup.
            if (!iabHelper.isSetup()) {
                HSAnalytics.logEvent("no_setup_when_purchase");
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        if (!result.isSuccess()) {
                            HSAnalytics.logEvent("purchase_reSetup_failed");
                            L.l("onIabSetupFinished failed:" + result.getMessage());
                            serviceListener.onPurchaseFailed(productID, -1012); // re-setup failed
                        } else {
                            HSAnalytics.logEvent("purchase_reSetup_succeed");
                            doPurchase(productID, userInfo, purchaseType);
                        }
                    }
                });
            } else {
                doPurchase(productID, userInfo, purchaseType);
            }
        }
    }

    /**
     * Same guards as purchase, but a missing store app, a missing helper or a failed setup only
     * returns or logs, and no listener is told.
     */
    public void restore() {
        if (!HSInstallationUtils.isAppInstalled("com.android.vending")) {
            return;
        }

        if (iabHelper == null) {
            return;
        } else {
            if (!iabHelper.isSetup()) {
                HSAnalytics.logEvent("no_setup_when_restore");
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        if (!result.isSuccess()) {
                            HSAnalytics.logEvent("restore_reSetup_failed");
                            L.l("onIabSetupFinished failed:" + result.getMessage());
                        } else {
                            HSAnalytics.logEvent("restore_reSetup_succeed");
                            doRestore();
                        }
                    }
                });
            } else {
                doRestore();
            }
        }
    }

    /**
     * Unlike purchase and restore, this path does not check that the store app is installed;
     * errors go to the optional listener as -1014, -1012 or -1013, or as the billing response
     * code.
     */
    public void queryOwnedProducts(final HSIAPManager.HSQueryOwnedProductListener queryOwnedProductListener) {
        if (iabHelper == null) {
            if (queryOwnedProductListener != null) {
                queryOwnedProductListener.onQueryFailed(-1014);//no iabHelper
            }
        } else {
            if (!iabHelper.isSetup()) {
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            if (queryOwnedProductListener != null) {
                                queryOwnedProductListener.onQueryFailed(-1012); // re-setup failed
                            }
                        } else {
                            doQueryOwnedProducts(queryOwnedProductListener);
                        }
                    }
                });
            } else {
                doQueryOwnedProducts(queryOwnedProductListener);
            }
        }
    }

    /**
     * Handles the outcome of a purchase flow. On success, the flag and a DB row with verified 0
     * are written before verification is queued, so a check that fails or never finishes leaves
     * the purchase for a later restore to retry.
     */
    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
        if (iabHelper == null) {
            return;
        }

        L.l("onIabPurchaseFinished result:" + result.getResponse() + "  " + result.getMessage());

        if (result.isSuccess()) {

            saveNeedVerify(purchase, true);

            L.line("onIabPurchaseFinished success");
            updateDB(purchase, 0);

            // 校验在后台线程进行, 校验成功后 updateDB 为 1, 需要消费的产品会自动消费
            verifyAndConsume(purchase, true);

            // Success is reported as soon as verification is queued, before the server has
            // answered, so onVerifySucceeded or onVerifyFailed can arrive after this call.
            serviceListener.onPurchaseSucceeded(purchase.getSku());

        } else {
            L.l("onIabPurchaseFinished fail responseCode:" + result.getResponse());
            // The error code here is the billing response code from IabResult, not one of this
            // class's own codes.
            serviceListener.onPurchaseFailed(currentPurchaseProductID, result.getResponse()); // fail reason is from iabResult
        }
    }

    /**
     * Expects iabHelper to be set up. A busy helper fails the request with -1013 instead of
     * queuing it.
     */
    private void doPurchase(final String productID, final JSONObject userInfo, final HSIAPManager.HSIAPPurchaseType iapPurchaseType) {
        if (iabHelper.isInProgress()) {
            serviceListener.onPurchaseFailed(productID, -1013); //conflict with another purchase
            return;
        }

        L.l(productID + "start purchase");

        currentPurchaseProductID = productID;
        // Classification follows the product lists: "coins" in noNeedConsumeProducts is launched
        // as "inapp", and an unlisted "vip" is launched as "subs".
        String productType = isInAppType(productID) ? "inapp" : "subs";
        RC_REQUEST++;

        //Start purchase page

        Intent intent = new Intent(context, PurchaseActivity.class);
        // context need not be an Activity, and starting an activity from any other context
        // requires the NEW_TASK flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sku", productID);
        intent.putExtra("itemType", productType);
        intent.putExtra("requestCode", RC_REQUEST);

        // For deviceID "d1", no userInfo and no type, the extra is
        // {"user_info":{"device_id":"d1"}}; a type adds "purchase_type" with the enum's toString.
        JSONObject extraData = new JSONObject();
        try {
            if (userInfo == null) {
                JSONObject tmp = new JSONObject();
                tmp.put(IAP_DATA_KEY_DEVICE_ID, deviceID);
                extraData.put(IAP_EXTRA_DATA_USER_INFO, tmp);
            } else {
                extraData.put(IAP_EXTRA_DATA_USER_INFO, userInfo);
            }

            if (iapPurchaseType != null) {
                extraData.put(IAP_EXTRA_DATA_PURCHASE_TYPE, iapPurchaseType.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("extraData", extraData.toString());

        context.startActivity(intent);

    }

    /**
     * Reports skus of owned purchases, leaving out those whose verification flag is still true, so
     * a subscription is listed only after the server has given a final answer.
     */
    private void doQueryOwnedProducts(final HSIAPManager.HSQueryOwnedProductListener queryOwnedProductListener) {
        if (iabHelper.isInProgress()) {
            if (queryOwnedProductListener != null) {
                queryOwnedProductListener.onQueryFailed(-1013);//conflict with another purchase
            }
            return;
        }

        L.l_stack_all("doQueryInventory");
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {

                if (iabHelper == null) {
                    return;
                }

                if (result.isSuccess()) {
                    List<Purchase> list = inventory.getAllPurchases();
                    List<String> purchaseIDList = new ArrayList<>();
                    L.l("onQuery Inventory Finished success, list.size:" + list.size());
                    for (int i = 0; i < list.size(); i++) {

                        Purchase purchase = list.get(i);

                        // Inapp skus are never flagged, so every owned inapp sku is passed
                        // through.
                        if (!needToVerify(purchase.getSku())) {

                            L.l(" i=" + i + " list.get(i).getSku():" + purchase.getSku());

                            purchaseIDList.add(purchase.getSku());
                        }
                    }

                    if (queryOwnedProductListener != null) {
                        queryOwnedProductListener.onQuerySucceeded(purchaseIDList);
                    }
                } else {
                    L.l("onQueryInventoryFinished fail");
                    if (queryOwnedProductListener != null) {
                        queryOwnedProductListener.onQueryFailed(result.getResponse());
                    }
                }

            }
        });
    }

    /**
     * True when the sku is in either list; this alone decides the "inapp" or "subs" type sent to
     * the purchase screen.
     */
    private boolean isInAppType(final String productID) {
        if (needConsumeProducts.contains(productID) || noNeedConsumeProducts.contains(productID)) {
            return true;
        }
        return false;
    }

    /**
     * Only needConsumeProducts counts; skus in noNeedConsumeProducts are inapp but are never
     * consumed after a successful check.
     */
    private boolean shouldConsume(final String productID) {
        if (needConsumeProducts.contains(productID)) {
            return true;
        }
        return false;

    }

    /**
     * Skips silently while another billing operation is running. Owned consumables are always
     * re-verified, subscriptions only while their flag is true, and non-consumable inapp items not
     * at all.
     */
    private void doRestore() {
        if (iabHelper.isInProgress()) {
            return;
        }

        L.l_stack_all("restore");
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {

                if (iabHelper == null) {
                    return;
                }
                if (result.isSuccess()) {
                    List<Purchase> list = inventory.getAllPurchases();
                    L.l("onQuery Inventory Finished success, list.size:" + list.size());
                    for (int i = 0; i < list.size(); i++) {

                        Purchase purchase = list.get(i);
                        // Each retried purchase is first rewritten with verified 0, then queued
                        // with isFirstVerify false, so retries send no first-failure analytics
                        // event.
                        if (shouldConsume(purchase.getSku())) {

                            updateDB(purchase, 0);
                            verifyAndConsume(purchase);
                        } else if (needToVerify(purchase.getSku())) {
                            L.l("needVerified: i=" + i + " list.get(i).getSku():" + purchase.getSku());

                            updateDB(purchase, 0);
                            verifyAndConsume(purchase);

                        }
                    }

                    L.l_stack_all("onIAPProductsRestoreSucceeded");

                } else {
                    L.l("onQueryInventoryFinished fail");
                }

            }

        });

    }

    private void verifyAndConsume(final Purchase purchase, final boolean isFirstVerify) {
        L.l("consume productID:" + purchase.getSku());
        // verifyProductSync blocks on a network call, so it is posted to the asset thread instead
        // of running on the caller's thread; its boolean result is not used.
        assetThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                verifyProductSync(purchase, isFirstVerify);
            }
        });
    }

    /**
     * Used by restore; passing false marks the check as a retry.
     */
    private void verifyAndConsume(final Purchase purchase) {
        verifyAndConsume(purchase, false);
    }

    /**
     * * 首次校验失败的 flurry 事件
     */
    private void setFirstVerifyFailedFlurry(final Purchase purchase, String msg) {

        // The "user" value joins the purchase mid with the current GMT time. The message is sku, a
        // branch digit from 1 to 9 and 100, so "vip 2 100" comes from the branch where meta.code
        // could not be read.
        HashMap<String, String> flurryval = new HashMap<String, String>();
        flurryval.put("user", purchase.getMid() + "_" + new Date().toGMTString());
        flurryval.put("failmsg", msg);
        // Only "inapp" purchases log the Credits event; every other item type logs the PA event.
        if (TextUtils.equals(purchase.getItemType(), "inapp")) {
            L.l("flurry: Credits_ReceiptVerification_FirstFail:" + flurryval.toString());
            HSAnalytics.logEvent("HSAsset_Credits_ReceiptVerification_FirstFail", flurryval);
        } else {
            L.l("flurry: Credits_ReceiptVerification_FirstFail:" + flurryval.toString());
            HSAnalytics.logEvent("HSAsset_PA_ReceiptVerification_FirstFail", flurryval);
        }
    }

    /**
     * Verify purchases and consume them.
     *
     * @return true when the server accepted the receipt
     **/
    private boolean verifyProductSync(final Purchase purchase, final boolean isFirstVerify) {
        // With this flag set, the method returns false at once: no request is sent, no listener is
        // called, and the DB row keeps its current state.
        if (no_Verify_Purchase_For_Demo_Only) {
            return false;
        }

        L.l("verifyProductSync productID:" + purchase.getSku() + " receipt:" + purchase.getOriginalJson() + " signature:" + purchase.getSignature());
        // The body looks like
        // {"app_id","device_id","platform":"Android","source":"google","receipt":{"receipt_data","product_id","receipt_signature"},"bundle_id",
        // optional "type","user_info"}.
        Map<String, String> receiptMap = new HashMap<>();
        receiptMap.put(IAP_DATA_KEY_RECEIPTDATA, purchase.getOriginalJson());
        receiptMap.put(IAP_DATA_KEY_PRODUCTID, purchase.getSku());
        receiptMap.put(IAP_DATA_KEY_SIGNATURE, purchase.getSignature());
        JSONObject receiptJsonObject = new JSONObject(receiptMap);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(IAP_DATA_KEY_APPID, appID);
            jsonObject.put(IAP_DATA_KEY_DEVICE_ID, deviceID);
            jsonObject.put(IAP_DATA_KEY_PLATFORM, "Android");
            jsonObject.put(IAP_DATA_KEY_PAYMENT, "google");
            jsonObject.put(IAP_DATA_KEY_RECEIPT, receiptJsonObject);
            jsonObject.put(IAP_DATA_KEY_BUNDLEID, packageName);
            if (purchase.getPurchaseType() != null) {
                jsonObject.put(IAP_DATA_KEY_PURCHASE_TYPE, purchase.getPurchaseType().toString());
            }
            // A missing user info is sent as an empty string, so the key is always present.
            jsonObject.put(IAP_DATA_KEY_USER_INFO, purchase.getUserInfo() == null ? "" : purchase.getUserInfo());

        } catch (JSONException e) {
            // ignore
        }

        // The endpoint comes from config key libIAP/IAPVerifyUrl and is read on each call.
        String url = HSConfig.getString("libIAP", "IAPVerifyUrl");
        L.l("verifyProductSync URL:" + url + " postData:" + jsonObject.toString());
        HSServerAPIConnection urlConnection = new HSServerAPIConnection(url, HttpRequest.Method.POST, jsonObject);

        L.l("verifyProductSync urlConnection start" + purchase.getSku());

        // Blocks this thread until the request ends, which is why the method runs only on the
        // asset thread.
        urlConnection.startSync();
        L.l("urlConnection.:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getResponseMessage());
        L.l("urlConnection.getStatus():" + urlConnection.getStatus());
        // Only Finished and Failed are handled; any other status returns false without calling the
        // listener.
        if (urlConnection.getStatus() == HSHttpConnection.HSConnectionStatus.Finished) {
            JSONObject jsonReturn = urlConnection.getBodyJSON();

            L.l("jsonReturn:" + jsonReturn);


            // A finished request whose body is not JSON is reported as 100 and leaves the DB row
            // at verified 0, so it is retried.
            if (jsonReturn == null) {

                if (isFirstVerify) {
                    setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 1 " + 100);
                }

                serviceListener.onVerifyFailed(purchase.getSku(), 100);
                return false;
            }
            L.l("verifyProductSync onConnectionSucceeded recData:" + jsonReturn.toString()); // 返回整个json
            int code = 0;
            String responseString = "";
            try {
                // meta.code is required; a missing meta object or code is reported as 100.
                code = jsonReturn.getJSONObject(IAP_DATA_KEY_META).getInt(IAP_DATA_KEY_CODE);

            } catch (JSONException e) {

                if (isFirstVerify) {
                    setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 2 " + 100);
                }

                serviceListener.onVerifyFailed(purchase.getSku(), 100);
                return false;
            }
            L.l("jsonReturn meta code:" + code);
            // A 200 reply must carry a data object; meta.success_type is optional and is read as
            // "" when absent.
            if (code == 200) {
                JSONObject assetDataJsonObject = null;
                try {
                    assetDataJsonObject = jsonReturn.getJSONObject(IAP_DATA_KEY_DATA);
                    // success_type is compared case-insensitively, so "needretry" also counts as a
                    // retry.
                    if (jsonReturn.getJSONObject(IAP_DATA_KEY_META).has(IAP_DATA_KEY_SUCCESSTYPE))
                        responseString = jsonReturn.getJSONObject(IAP_DATA_KEY_META)
                                .getString(IAP_DATA_KEY_SUCCESSTYPE);
                } catch (JSONException e) {
                    if (isFirstVerify) {
                        setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 3 " + 100);
                    }
                    serviceListener.onVerifyFailed(purchase.getSku(), 100);
                    return false;
                }

                L.l("responseString:" + responseString);

                if (!responseString.equalsIgnoreCase("NeedRetry")) {

                    // 检测成功
                    saveNeedVerify(purchase, false);
                    // The check is final: the flag is cleared, the row is marked verified, and the
                    // listener gets the data object before any consumption.
                    updateDB(purchase, 1);
                    serviceListener.onVerifySucceeded(purchase.getSku(), assetDataJsonObject);

                    // Consumption comes after the row is marked verified; a consumable that is
                    // still owned later is verified again by doRestore.
                    if (shouldConsume(purchase.getSku())) {
                        // 消费
                        L.line("充值成功，直接 consume");
                        iabHelper.consumeSync(purchase);
                    }
                    return true;
                } else {
                    // 检测失败，可以再试
                    updateDB(purchase, 0);

                    // On NeedRetry, the flag stays set and the row stays at verified 0, so the
                    // next restore retries it; the listener gets 201 and the method returns false
                    // at its end.
                    if (isFirstVerify) {
                        setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 4 " + 100);
                    }

                    // The retry case still reaches the final return of false.
                    serviceListener.onVerifyFailed(purchase.getSku(), 201);
                }
            } else if (code == 400) {
                // 检测失败，发票非法
                saveNeedVerify(purchase, false);
                // A 400 is final: the flag is cleared and the row is marked verified, so restores
                // stop retrying this subscription, and the listener still gets a failure.
                updateDB(purchase, 1);

                try {
                    // error_type is optional; when it is missing, responseString stays "" and the
                    // code falls to 402.
                    if (jsonReturn.getJSONObject(IAP_DATA_KEY_META).has(IAP_DATA_KEY_ERRORTYPE))
                        responseString = jsonReturn.getJSONObject(IAP_DATA_KEY_META).getString(IAP_DATA_KEY_ERRORTYPE);
                } catch (JSONException e) {
                    if (isFirstVerify) {
                        setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 5 " + 100);
                    }
                    serviceListener.onVerifyFailed(purchase.getSku(), 100);
                    return false;
                }

                // The string is matched exactly as the server spells it, ignoring case; it maps to
                // 400, "ReceiptInvalid" maps to 401 with no analytics event, and anything else
                // maps to 402.
                if (responseString.equalsIgnoreCase("ParamterError")) {
                    if (isFirstVerify) {
                        setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 6 " + 100);
                    }
                    serviceListener.onVerifyFailed(purchase.getSku(), 400);
                } else if (responseString.equalsIgnoreCase("ReceiptInvalid")) {
                    serviceListener.onVerifyFailed(purchase.getSku(), 401);
                } else {
                    if (isFirstVerify) {
                        setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 7 " + 100);
                    }

                    serviceListener.onVerifyFailed(purchase.getSku(), 402);
                }

                // 消费
                L.line("发票非法，直接 consume");
                // This consumeSync runs for every product type on a 400 reply, not only for skus
                // in needConsumeProducts.
                iabHelper.consumeSync(purchase);

            } else if (code == 500) {
                //其它原因
                updateDB(purchase, 0);

                // A 500 leaves the row at verified 0 and the flag set, so a later restore checks
                // it again.
                if (isFirstVerify) {
                    setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 8 " + 100);
                }

                // meta codes other than 200, 400 and 500 reach the final return with no listener
                // call and no DB change.
                serviceListener.onVerifyFailed(purchase.getSku(), 500);
            }

        } else if (urlConnection.getStatus() == HSHttpConnection.HSConnectionStatus.Failed) {
            // 网络问题，可以再试
            L.l("verifyProductSync onConnectionFailed");
            if (isFirstVerify) {
                setFirstVerifyFailedFlurry(purchase, purchase.getSku() + " 9 " + 100);
            }
            // Network failure is reported as 1000 and leaves the DB row at verified 0, as written
            // before verification was queued.
            serviceListener.onVerifyFailed(purchase.getSku(), 1000);
        }

        // Every path ends in false except the final success of the 200 branch.
        return false;
    }

    /**
     * write to db
     */
    private void updateDB(Purchase purchase, int verified) {
        // Builds a full record for each call, so the write replaces the stored state for this
        // purchase with the given verified value, 0 or 1.
        HSIAPPurchase asset = new HSIAPPurchase();
        asset.purchaseMarket = HSIAPPurchase.PurchaseMarket.GOOGLE;
        asset.productID = purchase.getSku();
        asset.receipt = purchase.getOriginalJson();
        asset.signature = purchase.getSignature();
        asset.verified = verified;
        // Seconds, not milliseconds: 12345678 ms is stored as 12345.
        asset.verifyTime = System.currentTimeMillis() / 1000;
        asset.userInfo = purchase.getUserInfo();
        // An empty or null mid falls back to deviceID, so the record always carries an owner id.
        asset.mid = TextUtils.isEmpty(purchase.getMid()) ? deviceID : purchase.getMid();

        // Called from both the main flow and the asset thread, so the helper is shared across
        // threads.
        dbHelper.updateIAPDB(asset);
    }

    /******************  HSIAPService  ********************/
    public interface HSIAPServiceListener {
        /**
         * Called from onIabPurchaseFinished on success, before the server check finishes.
         */
        public abstract void onPurchaseSucceeded(String productID);

        /**
         * Gets this class's codes -1012, -1013 or -1014, or a billing response code from
         * IabResult.
         */
        public abstract void onPurchaseFailed(String productID, int errorCode);

        /**
         * assetData is the "data" object of a 200 reply; the call comes on the asset thread.
         */
        public abstract void onVerifySucceeded(String productID, JSONObject assetData);

        /**
         * Codes: 100 for an unreadable reply, 201 for NeedRetry, 400, 401 or 402 for a rejected
         * receipt, 500 for a server error and 1000 for a network failure.
         */
        public abstract void onVerifyFailed(String productID, int errorCode);
    }
}
