/*
 * Starts a Google Play purchase for the sku, product type and extra data read from the launching
 * intent, using the IabHelper held by the HSGoogleIAPService singleton. Google Play's activity
 * result goes back to that same helper, whose purchase listener passes the outcome to the service
 * and closes this activity. If the activity is destroyed before any result arrives, onDestroy
 * reports result code 201 to the helper instead.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.tormerio.iap.utils.L;

/**
 * 调用GooglePlay的支付操作，支付完后，将结果返回
 */
public class PurchaseActivity extends Activity {
    private static final String TAG = "PurchaseActivity";
    public IabHelper mHelper;
    /**
     * Forwards both result and purchase to the service, then finish() triggers onDestroy, which
     * sees the flag already set and sends nothing more.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase info) {
            HSGoogleIAPService.getInstance().onIabPurchaseFinished(result, info);
            finish();
        }
    };
    int requestCode;
    String productType;
    String sku;
    String extraData = "";
    /**
     * Set only in onActivityResult; tells onDestroy whether a result still has to be sent to the
     * helper.
     */
    boolean googleHasProccessedflag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        L.l("============ itemType:" + intent.getStringExtra("itemType"));
        productType = intent.getStringExtra("itemType");
        // Defaults to 0 when the extra is absent.
        requestCode = intent.getIntExtra("requestCode", 0);
        extraData = intent.getStringExtra("extraData");
        mHelper = HSGoogleIAPService.getInstance().iabHelper;
        // Any type other than "inapp" or "subs", including null, launches no flow.
        if (TextUtils.equals(productType, "inapp")) {
            mHelper.launchPurchaseFlow(this, sku, requestCode, onIabPurchaseFinishedListener, extraData);
        } else if (TextUtils.equals(productType, "subs")) {
            mHelper.launchSubscriptionPurchaseFlow(this, sku, requestCode, onIabPurchaseFinishedListener, extraData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 没有收到GooglePlay的结果时，用201通知IabHelper
        if (!googleHasProccessedflag) {
            mHelper.handleActivityResult(requestCode, 201,
                    null);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.l("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Set before forwarding, so the finish() that the listener may call cannot lead onDestroy
        // to send a second, 201 result.
        googleHasProccessedflag = true;
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
