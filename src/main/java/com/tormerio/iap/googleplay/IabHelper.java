/*
 * Wraps Google Play's billing binder. startSetup stores the bound stub in service, and every later
 * call goes through it, so setup has to finish first. A buy flow keeps its request code, item type
 * and listener in fields until handleActivityResult matches the returned request code and
 * endPurchaseFlow hands the result on. queryInventoryAsync reads owned purchases on its own
 * thread, page by page, and posts the result to the main looper. inProgress is raised when a buy
 * or query starts and lowered just before its listener runs; a disconnect clears both service and
 * setupDone.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.iap.utils.L;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API 3): binds it, runs one buy flow or inventory
 * query at a time, and consumes purchases.
 */
public class IabHelper {
    /**
     * Google Play's own codes: 0 is success, and setup reports 3 when the service cannot be bound.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, so they never clash with Google Play's codes, which are
     * not negative.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context context;
    /**
     * Posts listener calls to the main thread when the work ran elsewhere, or when the result is
     * known before any service callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private boolean setupDone = false;
    /**
     * Written on the caller's thread and the main thread and polled from others, such as the test
     * host's settle loop; volatile makes each write visible to those threads.
     */
    private volatile boolean inProgress = false;

    // The buy flow that is waiting for its activity result.
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSetup() {
        return setupDone;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Binds Google Play's billing service and checks that it supports API 3 for "inapp" and "subs".
     * The listener hears the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Android delivers ServiceConnection callbacks on the main thread, so the setup
                // listener is called there.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
                } else {
                    try {
                        // Subscriptions are checked only if "inapp" returned 0. If "inapp" returns
                        // 3, the result is 3 and "subs" is never asked; if both return 0, the
                        // result is 0.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            response = service.isBillingSupported(API_VERSION, context.getPackageName(), "subs");
                        }
                        result = new IabResult(response, "Billing v3 support");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
                    }
                }
                // setupDone turns true only on response 0, so a failed check leaves the helper
                // unusable.
                setupDone = result.isSuccess();
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                L.l("billing service disconnected");
                // Clearing service here means any call made after a disconnect finds no binder
                // until startSetup is run again.
                service = null;
                setupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to Google Play's package, so no other app can answer the intent.
        intent.setPackage("com.android.vending");
        // A false return means no ServiceConnection callback will come, so the failure is posted
        // instead; the listener still hears about it asynchronously on the main thread.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
    }

    /**
     * All flow fields are set before getBuyIntent, so every failure path below can reach the
     * listener through endPurchaseFlow.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        inProgress = true;
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseListener = listener;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // A bundle without RESPONSE_CODE reads as 0 and is treated as success.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchaseFlow(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The result arrives in the activity's onActivityResult, which must pass it to
            // handleActivityResult with the same requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endPurchaseFlow(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            endPurchaseFlow(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends the waiting buy flow with the activity result. Returns false when the result is not for
     * that flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // After endPurchaseFlow the listener is null, so a repeated result with the same code
        // returns false and changes nothing.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // A missing intent, or one without RESPONSE_CODE, counts as response 0; the branches below
        // then decide by resultCode.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Success needs all three: data present, RESULT_OK, and response 0. A JSON parse failure
        // turns it into -1002.
        if (data != null && resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(purchaseItemType, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                endPurchaseFlow(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                endPurchaseFlow(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            endPurchaseFlow(new IabResult(response, "Purchase failed"), null);
        } else {
            // Reached with response 0 but no success: RESULT_CANCELED gives -1005, and any other
            // resultCode, or a null intent under RESULT_OK, gives -1006.
            endPurchaseFlow(new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Purchase not completed, result code " + resultCode), null);
        }
        return true;
    }

    /**
     * Copies the listener and clears the flow before the call, so the listener may start a new
     * flow from inside its callback without that flow being wiped.
     */
    private void endPurchaseFlow(IabResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        inProgress = false;
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Reads the owned "inapp" and "subs" purchases off the main thread; the listener hears the
     * outcome on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Raised on the caller's thread before the worker starts, so a poll made right after this
        // call already sees the query as running.
        inProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One inventory collects both item types; "subs" runs only if "inapp" returned 0,
                // and a partial inventory is still handed over when a later step fails.
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    int response = queryPurchases(inventory, "inapp");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = queryPurchases(inventory, "subs");
                    }
                    queried = new IabResult(response, "Inventory refresh");
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    queried = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                final IabResult result = queried;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Lowered on the main thread just before the callback, so the listener may
                        // start another billing call.
                        inProgress = false;
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }, "IabHelper query").start();
    }

    /**
     * Follows continuation tokens until a null or empty token comes back, and returns the first
     * non-zero response. The data and signature lists are paired by index.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < dataList.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase on the calling thread; a failure is logged.
     */
    public void consumeSync(Purchase purchase) {
        try {
            // token is package-private in Purchase and read straight from the field. A non-zero
            // response is only logged, so the caller is never told that consumption failed.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                L.l("consume failed, sku:" + purchase.getSku() + " response:" + response);
            }
        } catch (RemoteException e) {
            L.l("consume failed, sku:" + purchase.getSku() + " " + e.getMessage());
        }
    }
}
