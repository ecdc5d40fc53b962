/*
 * Runs HSGoogleIAPService end to end through Host: setup, product-type choice, purchase errors,
 * verification answers, restore at session start, and owned-product queries. Each test gets a
 * fresh Host with reset singletons. Callbacks are read back as text lines from host.events, and
 * the database through Host.rows. tearDown stops both the host's verify server and any server a
 * test started itself, because serveOwn binds the same address.
 */
package com.tormerio.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.iap.HSIAPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSGoogleIAPServiceTest {
    private Host host;
    private HttpServer ownServer;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.verifyServer.stop();
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    @Test
    public void startSetsUpBillingAndRestoresAtEachSessionStart() {
        host.start();
        assertTrue(host.service.iabHelper.isSetup());
        HSGlobalNotificationCenter.sendNotification("hs.app.session.SESSION_START", new HSBundle());
        // A session start launches a restore query at once, so the helper is busy immediately;
        // settle then waits for it.
        assertTrue("a session start restores", host.service.iabHelper.isInProgress());
        host.settle();
    }

    @Test
    public void startLogsSetupFailure() {
        // Makes bindService return false, which takes the setup path that posts a failure.
        shadowOf(host.app).declareActionUnbindable(Host.BILLING_BIND);
        host.start();
        assertFalse(host.service.iabHelper.isSetup());
        assertTrue(ShadowLog.getLogsForTag("libIAP").stream().anyMatch(log -> log.msg.startsWith("onIabSetupFinished failed")));
    }

    @Test
    public void productListsDecideItemType() {
        host.start();
        // After this call "gem" is bought as "inapp" and "gold" as "subs", as the assertions show.
        host.service.changeConsumeProducts(null, new ArrayList<>(List.of("gem")));
        host.service.purchase("gem");
        // The item type travels to the purchase screen as the itemType extra.
        assertEquals("inapp", shadowOf(host.app).getNextStartedActivity().getStringExtra("itemType"));
        host.service.purchase("gold");
        assertEquals("subs", shadowOf(host.app).getNextStartedActivity().getStringExtra("itemType"));
    }

    @Test
    public void paidSubscriptionIsStoredUnverifiedWithPendingFlag() throws Exception {
        host.start();
        buyUnverified("vip");
        assertTrue(host.service.needToVerify("vip"));
        // The row keeps verified 0 while the pending flag marks vip for another check.
        assertEquals("device-1 vip 0", rows());
    }

    @Test
    public void purchaseErrors() throws Exception {
        // Before start, a purchase fails with -1014.
        host.service.purchase("gold");
        assertEquals("purchaseFailed gold -1014", host.next());

        host.start();
        ActivityController<PurchaseActivity> screen = host.openPurchaseScreenFor("gold");
        // While gold's screen is still open, a second purchase fails with -1013.
        host.service.purchase("noads");
        assertEquals("purchaseFailed noads -1013", host.next());
        host.answerBuy(screen);
        // The billing service answers an unpaid buy with code 1, which is passed through as the
        // purchase failure.
        assertEquals("cancelled", "purchaseFailed gold 1", host.next());

        shadowOf(host.app).clearNextStartedActivities();
        // With Google Play removed, a purchase starts no screen and sends no callback.
        shadowOf(host.app.getPackageManager()).removePackage("com.android.vending");
        host.service.purchase("gold");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void purchaseFailsWhenSetupFailsAgain() throws Exception {
        shadowOf(host.app).declareActionUnbindable(Host.BILLING_BIND);
        host.start();
        host.service.purchase("gold");
        host.settle();
        assertEquals("purchaseFailed gold -1012", host.next());
    }

    @Test
    public void purchaseScreenClosedWithoutResultFreesHelper() throws Exception {
        host.start();
        ActivityController<PurchaseActivity> screen = host.openPurchaseScreenFor("vip");
        assertTrue(host.service.iabHelper.isInProgress());
        // Closing the screen without a result gives -1006 and frees the helper, so the next buy
        // reaches billing again.
        screen.destroy();
        assertEquals("purchaseFailed vip " + IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE, host.next());
        assertFalse(host.service.iabHelper.isInProgress());
        host.buy("vip");
        assertEquals("purchaseFailed vip 1", host.next());
    }

    @Test
    public void paidConsumableIsVerifiedDeliveredAndConsumed() throws Exception {
        host.verifyServer.start();
        host.start();
        // Makes the billing service answer buys as paid.
        host.billing.setPaid(true);
        host.service.purchase("gold", HSIAPManager.HSIAPPurchaseType.GIFT);
        host.answerBuy(host.openPurchaseScreen());
        List<String> events = host.next(2);
        assertEquals("purchaseSucceeded gold", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("verifySucceeded gold {"));
        assertTrue(events.get(1), events.get(1).contains("\"type\":\"GIFT\""));
        assertEquals("device-1 gold 1", rows());
        // Consumption follows verification on another thread, so the test polls for it.
        Host.eventually("consumed", () -> ownedInapp().isEmpty());
    }

    @Test
    public void verifyAnswers() throws Exception {
        host.start();
        buyUnverified("noads");
        // Reuses the owned noads receipt with a different signature. Calling onIabPurchaseFinished
        // directly skips the buy screen.
        Purchase owned = new Purchase("inapp", ownedInapp().get(0), "dGFtcGVyZWQ=");
        // Columns: the body served, or null to use host.verifyServer; the expected verifyFailed
        // code; the expected verified column. For example, a 500 body gives code 500 and leaves
        // the row at 0.
        String[][] answers = {
                {"{\"meta\":{\"code\":200,\"success_type\":\"NeedRetry\"},\"data\":{}}", "201", "0"},
                {"{\"meta\":{\"code\":500}}", "500", "0"},
                {"not json", "100", "0"},
                {null, "401", "1"},
                {"{\"meta\":{\"code\":400,\"error_type\":\"ParamterError\"}}", "400", "1"},
                {"{\"meta\":{\"code\":400,\"error_type\":\"Other\"}}", "402", "1"},
        };
        for (String[] answer : answers) {
            if (answer[0] == null) {
                host.verifyServer.start();
            } else {
                serveOwn(answer[0]);
            }
            host.service.onIabPurchaseFinished(new IabResult(0, "ok"), owned);
            // next(2) sorts the two callbacks, because they come from different threads.
            assertEquals(answer[0], List.of("purchaseSucceeded noads", "verifyFailed noads " + answer[1]), host.next(2));
            assertEquals(answer[0], "device-1 noads " + answer[2], rows());
            if (answer[0] == null) {
                host.verifyServer.stop();
                // Consumption happens after the callback, so the test polls for it.
                Host.eventually("a refused receipt is consumed", () -> ownedInapp().isEmpty());
            } else {
                // Frees the port before the next row binds it again.
                ownServer.stop(0);
            }
        }
        // At least one failure must log the first-fail analytics event under the HSAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("HSAnalytics").stream().anyMatch(log -> log.msg.startsWith("HSAsset_Credits_ReceiptVerification_FirstFail")));
    }

    @Test
    public void restoreReverifiesConsumableAndPendingSubscription() throws Exception {
        host.start();
        buyUnverified("gold");
        buyUnverified("noads");
        buyUnverified("vip");
        host.verifyServer.start();
        HSGlobalNotificationCenter.sendNotification("hs.app.session.SESSION_START", new HSBundle());
        host.settle();
        assertTrue(host.next().startsWith("verifySucceeded gold"));
        // noads gets no second verification; gold and vip do, and vip's pending flag is then
        // cleared.
        assertTrue("noads has no pending flag", host.next().startsWith("verifySucceeded vip"));
        assertFalse(host.service.needToVerify("vip"));
    }

    @Test
    public void ownedProductsLeaveOutPendingSubscription() throws Exception {
        host.service.queryOwnedProducts(host);
        // Before start, a query fails with -1014.
        assertEquals("queryFailed -1014", host.next());
        host.start();
        buyUnverified("noads");
        buyUnverified("vip");
        host.service.queryOwnedProducts(host);
        host.settle();
        // vip is owned but still waits for verification, so it is left out of the list.
        assertEquals("owned [noads]", host.next());
        host.openPurchaseScreenFor("gold");
        host.service.queryOwnedProducts(host);
        // An open buy flow makes the query fail with -1013.
        assertEquals("queryFailed -1013", host.next());
    }

    /**
     * A paid buy while the verify server is down: owned, stored unverified.
     */
    private void buyUnverified(String productID) throws Exception {
        host.billing.setPaid(true);
        host.buy(productID);
        // With host.verifyServer not started, verification fails with 1000.
        assertEquals(List.of("purchaseSucceeded " + productID, "verifyFailed " + productID + " 1000"), host.next(2));
    }

    private void serveOwn(String body) throws Exception {
        // Serves the fixed body at the host, port and path of the configured verify URL, so the
        // library's request reaches it.
        URL url = new URL(HSConfig.getString("libIAP", "IAPVerifyUrl"));
        ownServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        ownServer.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        ownServer.start();
    }

    private List<String> ownedInapp() {
        // Asks host.billing directly with API version 3, bypassing the library.
        Bundle owned = host.billing.getPurchases(3, host.app.getPackageName(), "inapp", null);
        return owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private String rows() {
        return Host.rows("select mid, productid, verified from google_iap");
    }
}
