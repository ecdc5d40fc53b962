package com.tormerio.iap.googleplay;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.iap.HSIAPManager;
import com.tormerio.iap.data.HSIAPDBHelper;
import com.tormerio.server.VerifyServerStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host and the app around the library under Robolectric: Google Play installed and bound
 * to the billing stand-in, the verify stand-in, the purchase screen, and a listener that records
 * each callback as a line in events.
 */
public class Host implements HSGoogleIAPService.HSIAPServiceListener, HSIAPManager.HSQueryOwnedProductListener {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final BillingServiceStandIn billing;
    public final VerifyServerStandIn verifyServer;
    public final HSGoogleIAPService service;

    public Host() throws Exception {
        // The reset runs first, so getInstance below builds a new service.
        resetLibrary();
        PackageInfo googlePlay = new PackageInfo();
        googlePlay.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(googlePlay);
        billing = new BillingServiceStandIn(app);
        // A bind to Google Play's billing service connects to billing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // The verify server is given billing's public key.
        verifyServer = new VerifyServerStandIn(billing.getPublicKey());
        service = HSGoogleIAPService.getInstance();
        // Callbacks are routed to this host, which records them in events.
        service.serviceListener = this;
    }

    /**
     * The library's singletons outlive one Robolectric application; each host starts them anew.
     */
    private static void resetLibrary() throws Exception {
        HSGoogleIAPService old = (HSGoogleIAPService) field(HSGoogleIAPService.class, "instance").get(null);
        if (old != null) {
            ((HandlerThread) field(HSGoogleIAPService.class, "handlerThread").get(old)).quit();
        }
        field(HSGoogleIAPService.class, "instance").set(null, null);
        field(HSIAPDBHelper.class, "instance").set(null, null);
        ((Map<?, ?>) field(HSGlobalNotificationCenter.class, "observers").get(null)).clear();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The app's start: device-1, "gold" consumed after verification, "noads" kept; any other
     * product is a subscription.
     */
    public void start() {
        service.start(7, "device-1", new ArrayList<>(List.of("gold")), new ArrayList<>(List.of("noads")), app.getPackageName());
        settle();
    }

    /**
     * Runs the main looper until no billing call is in progress.
     */
    public void settle() {
        // Up to 500 rounds of 10 ms, about 5 s, before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null helper means start has not run, so there is nothing to wait for.
            if (service.iabHelper == null || !service.iabHelper.isInProgress()) {
                return;
            }
            sleep(10);
        }
        fail("billing call still in progress");
    }

    /**
     * Opens the purchase screen from the intent the library started; its onCreate starts the buy
     * flow.
     */
    public ActivityController<PurchaseActivity> openPurchaseScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // create() runs onCreate, which starts the buy flow.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).create();
    }

    /**
     * Google Play's buy screen answers the flow that the purchase screen started, then the purchase
     * screen is closed.
     */
    public void answerBuy(ActivityController<PurchaseActivity> screen) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(screen.get()).getLastIntentSenderRequest();
        Intent buyIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Intent data = billing.buyResult(buyIntent);
        // Response 0 maps to RESULT_OK; any other response maps to RESULT_CANCELED.
        int resultCode = data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The result is delivered with the flow's own request code, so handleActivityResult
        // accepts it.
        shadowOf(screen.get()).callOnActivityResult(request.requestCode, resultCode, data);
        // Closing the screen after the result leaves the flow already ended.
        screen.destroy();
    }

    public ActivityController<PurchaseActivity> openPurchaseScreenFor(String productID) {
        service.purchase(productID);
        return openPurchaseScreen();
    }

    public void buy(String productID) throws Exception {
        answerBuy(openPurchaseScreenFor(productID));
    }

    /**
     * The next callback, waiting for the asset thread; null when none comes.
     */
    public String next() throws InterruptedException {
        // Waits up to 5 s.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * The query's rows in the library's database, "; " between rows and " " between columns.
     */
    public static String rows(String query) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = HSIAPDBHelper.getInstance().getReadableDatabase().rawQuery(query, null)) {
            while (c.moveToNext()) {
                // For example, two rows of two columns give "gold 1; vip 0". A null column prints
                // as "null".
                rows.append(rows.length() == 0 ? "" : "; ");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows.append(i == 0 ? "" : " ").append(c.getString(i));
                }
            }
        }
        return rows.toString();
    }

    /**
     * The next callbacks in sorted order: a purchase's own callback and its verification's come
     * from two threads, in either order.
     */
    public List<String> next(int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            got.add(next());
        }
        // Natural order puts "purchaseSucceeded gold" before "verifySucceeded gold".
        got.sort(null);
        return got;
    }

    /**
     * Waits for work that the asset thread does after its callback.
     */
    public static void eventually(String what, BooleanSupplier condition) {
        // The same bound as settle: 500 checks 10 ms apart.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onPurchaseSucceeded(String productID) {
        events.add("purchaseSucceeded " + productID);
    }

    @Override
    public void onPurchaseFailed(String productID, int errorCode) {
        events.add("purchaseFailed " + productID + " " + errorCode);
    }

    @Override
    public void onVerifySucceeded(String productID, JSONObject assetData) {
        events.add("verifySucceeded " + productID + " " + assetData);
    }

    @Override
    public void onVerifyFailed(String productID, int errorCode) {
        events.add("verifyFailed " + productID + " " + errorCode);
    }

    @Override
    public void onQuerySucceeded(List<String> productIDs) {
        events.add("owned " + productIDs);
    }

    @Override
    public void onQueryFailed(int errorCode) {
        events.add("queryFailed " + errorCode);
    }
}
