package com.brimevio.amazoniap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * This class manages an SQLite database intended
 * to store purchase history.
 */
public class AmazonPurchaseDatabase {
    /** 
     * This class is used to create and manage the database
     * with SQLiteOpenHelper.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The table is dropped and recreated only when newVersion differs from
            // DATABASE_VERSION, and that discards every stored order, including unverified ones.
            if (newVersion != DATABASE_VERSION) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when it is not supplied.
            // serverVerified holds 0 before verification and 1 after.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" +
                    HISTORY_ROWID_COL + " INTEGER PRIMARY KEY, " +
                    HISTORY_PRODUCT_ID_COL + " TEXT, " +
                    HISTORY_USER_ID_COL + " TEXT, " +
                    HISTORY_ORDER_TOKEN_COL + " TEXT, " +
                    HISTORY_PURCHASE_SERVER_VERIFIED_COL + " INTEGER)");
        }
    }

    /** used for logging */
    private static final String TAG = "PurchaseDatabase";
    /** Database version. */
    private static final int DATABASE_VERSION = 1;
    /** Name of the database file. */
    private static final String DATABASE_NAME = "amazon_purchase.db";
    /** Name of purchase history table */
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    /** Useful shortcuts */
    static final String HISTORY_ROWID_COL = BaseColumns._ID;
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_ORDER_TOKEN_COL = "token";
    static final String HISTORY_USER_ID_COL = "userId";
    static final String HISTORY_PURCHASE_SERVER_VERIFIED_COL = "serverVerified";
            
    /** Columns of the purchase history table in the database. */
    private static final String[] HISTORY_COLUMNS = {
        HISTORY_ROWID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_ORDER_TOKEN_COL, HISTORY_USER_ID_COL, HISTORY_PURCHASE_SERVER_VERIFIED_COL 
    };

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public AmazonPurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // The database is opened writable in the constructor, so each instance must be closed;
        // callers here create one per operation.
        mDb = mDatabaseHelper.getWritableDatabase();
    }
    
    /**
     * Closing the helper also closes mDb, so this instance cannot be used afterwards.
     */
    public void close() {
	    mDatabaseHelper.close();
    }

    /**
     * Inserts an entry into the purchase history table, not yet server verified.
     * @param token Purchase token of the order
     * @param productId Item ID (SKU) of the item purchased
     * @param userId User ID of the buyer
     * @return row ID of the entry, or -1 on error
     */
    protected long insertOrder(String token, String productId, String userId) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        values.put(HISTORY_ORDER_TOKEN_COL, token);
        values.put(HISTORY_USER_ID_COL, userId);
        values.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 0); 
        // replace acts as INSERT OR REPLACE, but no _id is given and no other column is unique, so
        // each call adds a new row. The same token saved twice gives two rows.
        return mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }
    
    /**
     * Set the given order to true for server verified...
     * @param rowId row ID of the order
     * @return always false
     */
    public boolean setPurchaseVerified(String rowId) {
    	boolean updated = false;
    	ContentValues cv = new ContentValues();
    	cv.put(HISTORY_PURCHASE_SERVER_VERIFIED_COL, 1);
    	// The row is matched by _id passed as a bound argument; an id with no row updates nothing.
    	mDb.update(PURCHASE_HISTORY_TABLE_NAME, cv, HISTORY_ROWID_COL + "=?", new String[] {rowId});
    	return updated;
    }
    
    /**
     * Returns a cursor to all items from the purchase history table.
     * @return cursor over all items from the purchase history table
     */
    public Cursor queryAllItemsFromHistoryForVerify() {
        // This returns every row, verified or not. The caller filters on serverVerified and has to
        // close the cursor.
        return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null);
    }
}
