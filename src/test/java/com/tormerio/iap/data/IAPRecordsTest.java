/*
 * Tests the purchase records store and the database thread. The first test writes a list and then
 * a single purchase, checking that a write updates the row for the same product and inserts
 * otherwise. The second checks that IAPDBThreadManager is a named singleton that runs posted work
 * and is replaced after destroy.
 */
package com.tormerio.iap.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.tormerio.iap.HSIAPPurchase;
import com.tormerio.iap.googleplay.Host;
import com.tormerio.iap.utils.IAPDBThreadManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IAPRecordsTest {

    @Test
    public void updateIAPDBUpdatesMatchingRowElseInserts() throws Exception {
        // Clears the helper's singleton so getInstance builds a helper for this test's
        // application.
        Field instance = HSIAPDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HSIAPDBHelper db = HSIAPDBHelper.getInstance();
        HSIAPPurchase gold = purchase("gold", 0);
        gold.userInfo = new JSONObject().put("level", 3);
        db.updateIAPDB(new ArrayList<>(List.of(gold, purchase("vip", 0))));
        // gold is written again with verified 1 and no userInfo. The expected row keeps verified 1
        // and the level 3 user info from the first write, and vip stays as inserted with a null
        // user_info.
        db.updateIAPDB(purchase("gold", 1));
        assertEquals("gold 1 {\"level\":3}; vip 0 null", Host.rows("select productid, verified, user_info from google_iap"));
        // The database file is named IAP.db.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("IAP.db").exists());
    }

    @Test
    public void dbThreadRunsPostedWorkAndIsFreshAfterDestroy() throws Exception {
        IAPDBThreadManager thread = IAPDBThreadManager.getInstance();
        assertSame(thread, IAPDBThreadManager.getInstance());
        assertEquals("IAPDBThread", thread.getName());
        CountDownLatch ran = new CountDownLatch(1);
        // Posting to the thread's looper and awaiting the latch proves that the looper is running.
        new Handler(thread.getLooper()).post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        thread.destroy();
        // Waits for the quit thread to end, so the next getInstance call has to build a new live
        // thread.
        thread.join(5000);
        IAPDBThreadManager fresh = IAPDBThreadManager.getInstance();
        assertNotSame(thread, fresh);
        assertTrue(fresh.isAlive());
        fresh.destroy();
    }

    /**
     * Builds a record whose receipt is a minimal JSON carrying only productId.
     */
    private static HSIAPPurchase purchase(String productID, int verified) {
        HSIAPPurchase purchase = new HSIAPPurchase();
        purchase.mid = "device-1";
        purchase.productID = productID;
        purchase.receipt = "{\"productId\":\"" + productID + "\"}";
        purchase.verified = verified;
        return purchase;
    }
}
