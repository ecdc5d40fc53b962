package com.tormerio.iap.example;

import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.iap.googleplay.HSGoogleIAPService;
import com.tormerio.iap.googleplay.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The example: an app that sells "gold" (consumed after verification) and "noads" (kept), on a
 * host with Google Play's billing stand-in, which answers unpaid, and the verify stand-in. Not part
 * of the test run; the README runs it with -Dtest=IAPExample.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.verifyServer.start();
        try {
            HSGoogleIAPService iap = HSGoogleIAPService.getInstance();
            // Each step below is followed by settle or answerBuy, because its outcome arrives
            // through the main looper or another thread.
            iap.start(7, "device-1", new ArrayList<>(List.of("gold")), new ArrayList<>(List.of("noads")), host.app.getPackageName());
            host.settle();
            System.out.println("start: billing set up " + iap.iabHelper.isSetup());

            iap.queryOwnedProducts(host);
            host.settle();
            System.out.println("queryOwnedProducts: " + host.next());

            iap.purchase("gold");
            host.answerBuy(host.openPurchaseScreen());
            System.out.println("purchase gold: " + host.next());

            // A session start makes the library restore purchases; settle waits for that query to
            // finish.
            HSGlobalNotificationCenter.sendNotification("hs.app.session.SESSION_START", new HSBundle());
            host.settle();
            System.out.println("new session, restored; callbacks: " + host.events);
            System.out.println("rows of google_iap: [" + Host.rows("select * from google_iap") + "]");
        } finally {
            // The server is stopped in finally so its port is freed even when a step throws.
            host.verifyServer.stop();
        }
    }
}
