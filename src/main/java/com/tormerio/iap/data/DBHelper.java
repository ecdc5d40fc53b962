/*
 * Base SQLite open helper that passes a null cursor factory, so Android's default factory is used.
 */
package com.tormerio.iap.data;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }
}
