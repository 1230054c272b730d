/*
 * Stores map tile rows for one game world in a per-world SQLite file and serves them through the
 * ContentProvider query, insert and delete entry points. Code that calls getMapProvider gets one
 * provider and one open helper, both kept in static fields for the current world id. The helper
 * builds its file name from that id, so the id must be set before the helper is made. Rows are
 * written singly or in one transaction and read with column lists matching getProjection, and
 * delete drops the entire file instead of removing rows.
 */
package com.brimevio.valor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MapProvider extends ContentProvider {

	private static final String TABLE_NAME = "Map";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by every instance and by the static path. It stays null until the first
	 * getMapProvider call and is replaced, with the old one closed, whenever the world changes.
	 */
	private static DatabaseHelper mOpenHelper;
	/**
	 * World id of the current database. It is set by the private constructor and read by
	 * DatabaseHelper to name the file.
	 */
	private static String _worldId;
	public static final Uri CONTENT_ID_URI_BASE	= Uri.parse("content://com.brimevio.android.MapProvider/Map/");
	private static MapProvider _provider;
	private static final String DATABASE_NAME = "map";

	/**
	 * Each *_COLUMN value is that column's index in the getProjection array and in the CREATE
	 * TABLE order, so a cursor from query(getProjection()) can be read by these indices;
	 * COORDS_COLUMN 1 follows ID at 0.
	 */
	public static final String	ID					= "_ID";
	
	public static final String	COORDS				= "COORDINATES";
	public static final String	COORDS_TYPE			= "TEXT";
	public static final int		COORDS_COLUMN		= 1;
	
	public static final String	TERRAIN				= "TERRAIN";
	public static final String	TERRAIN_TYPE		= "REAL";
	public static final int		TERRAIN_COLUMN		= 2;
	
	public static final String	VILLAGE_NAME		= "VILLAGE_NAME";
	public static final String	VILLAGE_NAME_TYPE	= "TEXT";
	public static final int		VILLAGE_NAME_COLUMN	= 3;

	public static final String	VILLAGE_ID 			= "VILLAGE_ID";
	public static final String	VILLAGE_ID_TYPE		= "REAL";
	public static final int		VILLAGE_ID_COLUMN	= 4;

	public static final String	VILLAGE_POINTS		= "VILLAGE_POINTS";
	public static final String	VILLAGE_POINTS_TYPE	= "REAL";
	public static final int		VILLAGE_POINTS_COLUMN= 5;
	
	public static final String IS_BARBARIAN			= "IS_BARBARIAN";
	public static final String	IS_BARBARIAN_TYPE	= "REAL";
	public static final int		IS_BARBARIAN_COLUMN = 6;
	
	public static final String USER_ID				= "USER_ID";
	public static final String	USER_ID_TYPE		= "REAL";
	public static final int		USER_ID_COLUMN		= 7; 
	
	public static final String TRUCE_ENABLED		= "TRUCE_ENABLED";
	public static final String	TRUCE_ENABLED_TYPE	= "REAL";			
	public static final int		TRUCE_ENABLED_COLUMN = 8; 
	
	public static final String CONTINENT 			= "CONTINENT";
	public static final int		CONTINENT_COLUMN 	= 9;
	public static final String	CONTINENT_TYPE 		= "REAL";
	
	public static final String CHUNK_COORDS 		= "CHUNK_COORDS";
	public static final int		CHUNK_COORDS_COLUMN = 10;
	public static final String	CHUNK_COORDS_TYPE 	= "TEXT";
	
	public static final String TILE_ID 				= "TILE_ID";
	public static final int		TILE_ID_COLUMN 		= 11;
	public static final String	TILE_ID_TYPE 		= "REAL";
	
	public static final String USER_POINTS 			= "USER_POINTS";
	public static final int		USER_POINTS_COLUMN 	= 12;
	public static final String	USER_POINTS_TYPE 	= "REAL";
	
	public static final String LOGIN 			= "LOGIN";
	public static final int		LOGIN_COLUMN 	= 13;
	public static final String	LOGIN_TYPE 	= "TEXT";
	
	public static final String HAS_GUILD 			= "HAS_GUILD";
	public static final int		HAS_GUILD_COLUMN = 14;
	public static final String	HAS_GUILD_TYPE 	= "REAL";
	
	public static final String GUILD_POINTS 			= "GUILD_POINTS";
	public static final int GUILD_POINTS_COLUMN = 15;
	public static final String	GUILD_POINTS_TYPE 	= "REAL";
	
	public static final String GUILD_TAG 			= "GUILD_TAG";
	public static final int		GUILD_TAG_COLUMN = 16;
	public static final String	GUILD_TAG_TYPE 	= "TEXT";

	public static final String GUILD_NAME 			= "GUILD_NAME";
	public static final int		GUILD_NAME_COLUMN = 17;
	public static final String	GUILD_NAME_TYPE 	= "TEXT";
	
	public static final String BEGINNERS_PROTECTION 			= "BEGINNERS_PROTECTION";
	public static final int		BEGINNERS_PROTECTION_COLUMN = 18;
	public static final String	BEGINNERS_PROTECTION_TYPE 	= "REAL";
	
	public static final String GUILD_ID 			= "GUILD_ID";
	public static final int		GUILD_ID_COLUMN = 19;
	public static final String	GUILD_ID_TYPE 	= "REAL";
	
	public static final String TRUCE_ENABLED_TIMESTAMP 			= "TRUCE_ENABLED_TIMESTAMP";
	public static final int		TRUCE_ENABLED_TIMESTAMP_COLUMN = 20;
	public static final String	TRUCE_ENABLED_TIMESTAMP_TYPE 	= "REAL";
	
	public static final String EXPIRY_TIMESTAMP 			= "EXPIRY_TIMESTAMP";
	public static final int		EXPIRY_TIMESTAMP_COLUMN = 21;
	public static final String	EXPIRY_TIMESTAMP_TYPE 	= "REAL";
	
	public static final int		NUMBER_OF_COLUMNS	= 4;

	
	/**
	 * Returns the cached provider unless the world id differs or none exists. On a switch the old
	 * helper is closed first, then the provider is built, which stores the id, and only then the
	 * helper, whose constructor reads that id: world "7" gives the file "map7.db". worldId must
	 * not be null, since equals is called on it.
	 */
	public synchronized static MapProvider getMapProvider(String worldId, PMActivity ctx)
	{
		if (!worldId.equals(_worldId) || _provider == null) {
			if (mOpenHelper != null)
				mOpenHelper.close();
			_provider = new MapProvider(worldId, ctx);
			mOpenHelper = new DatabaseHelper(ctx);
		}
		
		return _provider;
	}

	/**
	 * Public no-argument constructor used when the platform instantiates the provider; it sets no
	 * world id.
	 */
	public MapProvider()
	{
		super();
	}
	
	private MapProvider(String worldId, Context ctx)	{
		_worldId = worldId;
	}

	/**
	 * Does no setup; the database opens lazily through the static helper.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		return true;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		
		PMActivity ctx;
		
		DatabaseHelper(PMActivity context) {
			// The name is "map" plus the world id plus ".db", giving one file per world.
			super(context, DATABASE_NAME+_worldId+".db", null, DATABASE_VERSION);
			ctx = context;
		}

		/**
		 * Runs on first open of a new file, and again from batchInsert after a failed insert;
		 * there, an existing table makes the CREATE throw SQLException.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ "_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "COORDINATES TEXT,"
					+ "TERRAIN REAL, "
					+ "VILLAGE_NAME TEXT, "
					+ "VILLAGE_ID VILLAGE_ID, "
					+ "VILLAGE_POINTS VILLAGE_POINTS, "
					+ "IS_BARBARIAN IS_BARBARIAN, "
					+ "USER_ID USER_ID, "
					+ "TRUCE_ENABLED TRUCE_ENABLED, "
					+ "CONTINENT CONTINENT, "
					+ "CHUNK_COORDS CHUNK_COORDS, "
					+ "TILE_ID TILE_ID, "
					+ "USER_POINTS USER_POINTS, "
					+ "LOGIN LOGIN, "
					+ "HAS_GUILD HAS_GUILD, "
					+ "GUILD_POINTS GUILD_POINTS, "
					+ "GUILD_TAG GUILD_TAG, "
					+ "GUILD_NAME GUILD_NAME, "
					+ "BEGINNERS_PROTECTION BEGINNERS_PROTECTION, "
					+ "GUILD_ID GUILD_ID, "
					+ "TRUCE_ENABLED_TIMESTAMP TRUCE_ENABLED_TIMESTAMP, "
					+ "EXPIRY_TIMESTAMP EXPIRY_TIMESTAMP"
					+ ");");
			
			// Records DATABASE_VERSION in the private "Settings" preferences under "map_db_" plus
			// the saved world id; commit writes it synchronously.
			SharedPreferences prefs = ctx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			String name = String.format("map_db_"+ValorApplication.getSavedWID()); 
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(name, DATABASE_VERSION);
			editor.commit();

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// the whole database file is dropped on any database change
			ctx.deleteDatabase(DATABASE_NAME+_worldId+".db");
			// This closes the shared static helper. A later getWritableDatabase reopens it, and
			// because the file is gone, onCreate builds the table in a new file.
			_provider.close();
		}
	}
	
	/**
	 * Lists all 22 columns in table order; the *_COLUMN constants index into this array.
	 */
	protected static String[] getProjection() {
		return new String[]{
				ID,
				COORDS,
				TERRAIN,
				VILLAGE_NAME, 
				VILLAGE_ID,
				VILLAGE_POINTS,
				IS_BARBARIAN,
				USER_ID,
				TRUCE_ENABLED,
				CONTINENT,
				CHUNK_COORDS,
				TILE_ID,
				USER_POINTS, 
				LOGIN,
				HAS_GUILD,
				GUILD_POINTS, 
				GUILD_TAG, 
				GUILD_NAME,
				BEGINNERS_PROTECTION,
				GUILD_ID,
				TRUCE_ENABLED_TIMESTAMP,
				EXPIRY_TIMESTAMP
		};
	}
	
	/**
	 * Ignores uri and sortOrder and applies only the projection, selection and arguments to the
	 * Map table. Returns null when no helper exists yet, so callers must handle a null cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db;
		Cursor c = null;
		
		if (mOpenHelper != null) {
			db = mOpenHelper.getWritableDatabase();
			c =  db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
		}
		return c;
	}


	/**
	 * Closes the shared static helper, which affects every caller that uses it.
	 */
	public void close() {
		mOpenHelper.close();
	}

	/**
	 * Makes no change and reports zero rows updated.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}


	/**
	 * Inserts all values in one transaction and returns their URIs in input order; an empty array
	 * yields an empty result. If any insert fails, the thrown exception skips
	 * setTransactionSuccessful, so endTransaction rolls back every row. The table creation is then
	 * attempted before the exception reaches the caller.
	 */
	public Uri[] batchInsert(Uri uri, ContentValues[] values) {
		
		Uri[] uris = new Uri[values.length];
		boolean failed = false;
		DatabaseHelper me = mOpenHelper;
		SQLiteDatabase db = me.getWritableDatabase();
		
		try {
		    db.beginTransaction();
		    int u = 0;
		    for (ContentValues value : values) {
		    	ContentValues insert_values = value;
		    	
		    	long rowID = db.insert(TABLE_NAME, null, insert_values );
				// SQLiteDatabase.insert reports an error by returning -1 rather than throwing,
				// hence this check.
				if (rowID <= 0) {
					failed = true;
					throw new SQLException("insert failed: " + uri);
				}
				// Appends the row id as the last path segment of CONTENT_ID_URI_BASE, so row 42
				// gives ".../Map/42".
				Uri newUri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowID);
				uris[u] = newUri;
				u++;
		    }
		   db.setTransactionSuccessful();
		}
		finally {
		    // Runs on success and failure alike; without setTransactionSuccessful it discards the
		    // whole batch.
		    db.endTransaction();
		    if (failed) {
		    	try {
		    		// Tries to create the Map table after a failed batch. When that succeeds, it
		    		// also rewrites the version preference.
		    		mOpenHelper.onCreate(db);
		    	} catch (SQLException e) {
		    		// the table already exists
		    	}
		    }
		}
		return uris;
	}
	
	/**
	 * Single-row insert without a transaction. It throws SQLException when SQLite reports no row
	 * id and otherwise returns the row URI, built as in batchInsert.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		long rowId = db.insert(TABLE_NAME, null, values);
		if (rowId <= 0)
			throw new SQLException("insert failed: " + uri);
		
		return ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowId);

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		DatabaseHelper me = mOpenHelper;
		SQLiteDatabase db = me.getWritableDatabase();
		// Ignores the uri and selection. Passing versions 1 to 2 into onUpgrade deletes this
		// world's whole database file and closes the helper, and the method then reports zero rows
		// deleted whatever was removed.
		mOpenHelper.onUpgrade(db, 1, 2);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any uri.
		return null;
	}
}
