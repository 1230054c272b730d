package com.brimevio.dungeons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * The Google store's local purchase history, an SQLite table of orders with their purchase
 * state, developer payload and whether the game server has verified them. The Amazon store
 * keeps its own in AmazonPurchaseDatabase.
 */
public class PurchaseDatabase {
    /**
     * Creates the database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the store's order id (text). state holds a Consts.PurchaseState ordinal,
            // developerPayload "data:::signature", serverVerified 0 before verification, 1 after.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" +
                    HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " +
                    HISTORY_STATE_COL + " INTEGER, " +
                    HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " +
                    HISTORY_PURCHASE_SERVER_VERIFIED_COL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "purchase.db";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

    static final String HISTORY_ORDER_ID_COL = BaseColumns._ID;
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_PURCHASE_SERVER_VERIFIED_COL = "serverVerified";

    private static final String[] HISTORY_COLUMNS = {
        HISTORY_ORDER_ID_COL, HISTORY_STATE_COL, HISTORY_DEVELOPER_PAYLOAD_COL,
        HISTORY_PURCHASE_SERVER_VERIFIED_COL
    };

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the database; this instance cannot be used afterwards.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Marks the order with the given id as verified by the server. An unknown id changes nothing.
     */
    public void setPurchaseVerified(String orderId) {
        ContentValues cv = new ContentValues();
        cv.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 1);
        mDb.update(PURCHASE_HISTORY_TABLE_NAME, cv, HISTORY_ORDER_ID_COL + "=?", new String[] { orderId });
    }

    /**
     * A cursor over every order, verified or not; the caller filters on serverVerified and
     * closes it.
     */
    public Cursor queryAllItemsFromHistoryForVerify() {
        return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null);
    }
}
