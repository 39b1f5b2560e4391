/*
 * Keeps a local SQLite record of purchase orders keyed by order id. Creating an instance opens
 * purchase.db, making it and its history table on first use. insertOrder writes one order, and
 * close() releases the connection, so each instance is opened, used and closed in turn, as
 * BillingService does for each broadcast.
 */
package jp.solnodex.InAppPurchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's purchase history: one row per order that Google Play reports.
 */
public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

    private final DatabaseHelper mDatabaseHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // The first open on a device runs onCreate, which makes the history table.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes mDb, so the instance cannot be used afterwards.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /** Records an order; a later report of the same order replaces the earlier one. */
    void insertOrder(String orderId, String productId, Consts.PurchaseState state,
            long purchaseTime, String developerPayload) {
        Log.d(TAG, "insertOrder: " + orderId);
        ContentValues values = new ContentValues();
        // _id is the primary key, so replace() swaps in the new row when the order id already
        // exists.
        values.put("_id", orderId);
        values.put("productId", productId);
        // Stored as the enum position: PURCHASED 0, CANCELED 1, REFUNDED 2.
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + " (_id TEXT PRIMARY KEY, "
                    + "productId TEXT, state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
