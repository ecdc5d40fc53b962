/*
 * Stores purchases in one SQLite table through a lazily created singleton. The table is created on
 * first open, and each saved purchase is matched on mid, payment, product ID and receipt. A match
 * is overwritten and anything else is inserted, so saving the same purchase again keeps a single
 * row.
 */
package com.tormerio.iap.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.iap.HSIAPPurchase;
import com.tormerio.iap.utils.L;

import java.util.ArrayList;
import java.util.Iterator;

public class HSIAPDBHelper extends DBHelper {
    /**
     * onUpgrade only logs, so raising this number leaves an existing table's columns unchanged.
     */
    private final static int IAP_DB_VERSION = 3;

    public final static String IAPDBKEY_TABLENAME = "google_iap";
    public static final String IAPDBKEY_MID = "mid";
    public static final String IAPDBKEY_PAYMENT = "payment";
    public static final String IAPDBKEY_PURCHASE_MARKET = "market";
    public static final String IAPDBKEY_PRODUCTID = "productid";
    public final static String IAPDBKEY_RECEIPT = "receipt";
    public final static String IAPDBKEY_VERIFIED = "verified";
    public final static String IAPDBKEY_LASTVERIFYTIME = "lastverifytime";
    public final static String IAPDBKEY_SIGNATURE= "signature";
    public final static String IAPDBKEY_USER_INFO= "user_info";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built helper to
     * other threads.
     */
    private volatile static HSIAPDBHelper instance;

    private static String IAP_DB_NAME = "IAP.db";

    public static HSIAPDBHelper getInstance() {
        if (instance == null) {
            synchronized (HSIAPDBHelper.class) {
                if (instance == null) {
                    // The configured name must be read before the constructor runs, because the
                    // constructor passes IAP_DB_NAME to the base class; an empty or missing value
                    // keeps "IAP.db".
                    String IAPDBName = HSConfig.getString("libIAP", "IAPDBName");
                    if(!TextUtils.isEmpty(IAPDBName))
                        IAP_DB_NAME = IAPDBName;
                    instance = new HSIAPDBHelper();
                }
            }
        }
        return instance;
    }

    private HSIAPDBHelper() {
        super(HSApplication.getContext(), IAP_DB_NAME, IAP_DB_VERSION);
        L.line("init db");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        L.line("onCreate db");
        StringBuilder sqlSentence = new StringBuilder();
        // IF NOT EXISTS lets this run without failing when the table is already present.
        sqlSentence.append("CREATE TABLE IF NOT EXISTS ").append(IAPDBKEY_TABLENAME).append(" (");
        sqlSentence.append(IAPDBKEY_MID).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_PAYMENT).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_PURCHASE_MARKET).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_PRODUCTID).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_RECEIPT).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_VERIFIED).append(" INTEGER, ");
        sqlSentence.append(IAPDBKEY_LASTVERIFYTIME).append(" INTEGER, ");
        sqlSentence.append(IAPDBKEY_USER_INFO).append(" TEXT, ");
        sqlSentence.append(IAPDBKEY_SIGNATURE).append(" TEXT)");
        db.execSQL(sqlSentence.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.line("onUpgrade db");
    }

    /**
     * A null list does nothing; each element goes through the single-purchase path with its own
     * lookup and write.
     */
    public void updateIAPDB(ArrayList<HSIAPPurchase> purchases) {
        if (null != purchases) {
            Iterator<HSIAPPurchase> itr = purchases.iterator();
            while (itr.hasNext()) {
                HSIAPPurchase purchase = itr.next();
                updateIAPDB(purchase);
            }
        }
    }

    public void updateIAPDB(HSIAPPurchase purchase) {
        if(purchase ==null) return;

        L.l("updateDB"
                + " productID:" + purchase.productID
                + " receipt:" + purchase.receipt
                + " signature:" + purchase.signature
                + " verified:" + purchase.verified
                + " verifyTime:" + purchase.verifyTime);
        ContentValues cv = new ContentValues();
        // The payment column is always "google" whatever purchaseMarket holds, and the market
        // column is never written here.
        cv.put(IAPDBKEY_PAYMENT, "google");
        cv.put(IAPDBKEY_PRODUCTID, purchase.productID);
        cv.put(IAPDBKEY_RECEIPT, purchase.receipt);
        cv.put(IAPDBKEY_VERIFIED, purchase.verified);
        cv.put(IAPDBKEY_LASTVERIFYTIME, purchase.verifyTime);
        cv.put(IAPDBKEY_SIGNATURE, purchase.signature);
        cv.put(IAPDBKEY_MID, purchase.mid);
        // When userInfo is null or serializes to an empty string, the column is left out. An
        // update then keeps the stored value, and an insert leaves it NULL.
        if(purchase.userInfo!= null && !TextUtils.isEmpty(purchase.userInfo.toString())){
            cv.put(IAPDBKEY_USER_INFO, purchase.userInfo.toString());
        }

        StringBuilder sqlSentence = new StringBuilder();
        // This lookup uses the same four-column key as the update's WHERE clause below, so the
        // existence check and the overwrite target the same rows.
        sqlSentence.append("select * from ").append(IAPDBKEY_TABLENAME).append(" where ");
        sqlSentence.append(IAPDBKEY_MID).append(" = ?");sqlSentence.append(" and ");
        sqlSentence.append(IAPDBKEY_PAYMENT).append(" = ?");sqlSentence.append(" and ");
        sqlSentence.append(IAPDBKEY_PRODUCTID).append(" = ?");sqlSentence.append(" and ");
        sqlSentence.append(IAPDBKEY_RECEIPT).append(" = ?");

        Cursor c = null;
        try {
            c = getWritableDatabase().rawQuery(sqlSentence.toString(), new String[]{
                    purchase.mid, "google", purchase.productID, purchase.receipt
            });
            // For example, a purchase with the same mid, product and receipt as a stored row but a
            // new verified flag updates that row; a different receipt inserts a second row.
            if (null != c && c.moveToNext()) {
                getWritableDatabase().update(
                        IAPDBKEY_TABLENAME,
                        cv,
                        IAPDBKEY_MID + " = ?" + " and " + IAPDBKEY_PAYMENT + " = ?" + " and " + IAPDBKEY_PRODUCTID + " = ?" + " and " + IAPDBKEY_RECEIPT + " = ?",
                        new String[]{
                                purchase.mid, "google", purchase.productID, purchase.receipt
                        });
            } else {
                getWritableDatabase().insert(IAPDBKEY_TABLENAME, null, cv);
            }
        } catch(Exception e) {
            L.l("db err:" + e.getMessage());
        } finally {
            // The cursor is closed even when the query or write throws.
            if(null != c) {
                c.close();
            }
        }
    }
}
