/*
 * Stores app data in a SQLite database and serves it to content resolvers through URIs under one
 * authority, one table per path: user, spots, last_search and containers. The static block
 * registers those paths with the URI matcher and builds each table's projection map; query,
 * insert, update and delete match the incoming URI to choose the table, with "spot/#" narrowing
 * work to a single spot row. DatabaseHelper creates the schema and migrates it by version.
 * onCreate must run before any data call, since it creates the helper through which every method
 * opens the database, and each successful write notifies observers.
 */
package com.calvarix.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class CalvaRixProvider extends ContentProvider {

	private static final String TAG = "CalvaRixProvider";
	private static final String DATABASE_NAME = "calvarix.db";
	/**
	 * Raising this number makes the helper call onUpgrade with the version stored on the device,
	 * so each new value needs a matching path through the switch there.
	 */
	private static final int DATABASE_VERSION = 30;
	private static final String TABLE_NAME_USER = "userdata";
	private static final String TABLE_NAME_SPOT = "spots";
	private static final String TABLE_NAME_LAST_SEARCH = "last_search";
	private static final String TABLE_NAME_CONTAINERS = "containers";

	/**
	 * Each map lists the column names a query on that table may request, mapped to themselves;
	 * with a null projection the query builder selects exactly the map's values.
	 */
	private static HashMap<String, String> userProjectionMap;
	private static HashMap<String, String> spotProjectionMap;
	private static HashMap<String, String> lastSearchProjectionMap;
	private static HashMap<String, String> containersProjectionMap;

	/**
	 * Codes returned by the matcher; SPOT is one spot row addressed by id, SPOTS the whole spots
	 * table.
	 */
	private static final int USER = 1;
	private static final int SPOT = 2;
	private static final int SPOTS = 3;
	private static final int LAST_SEARCH = 4;
	private static final int CONTAINERS = 5;

	private static final UriMatcher sUriMatcher;

	private DatabaseHelper dbHelper;

	static {
		String authority = getAuthority();

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Create and initialize URI matcher.
		sUriMatcher.addURI(authority, "user", USER);
		// "#" matches only a numeric segment, so "spot/42" gives SPOT while "spot/abc" gives
		// NO_MATCH, for which each data method throws IllegalArgumentException.
		sUriMatcher.addURI(authority, "spot/#", SPOT);
		sUriMatcher.addURI(authority, "spots", SPOTS);
		sUriMatcher.addURI(authority, "last_search", LAST_SEARCH);
		sUriMatcher.addURI(authority, "containers", CONTAINERS);

		userProjectionMap = new HashMap<String, String>();
		userProjectionMap.put(User.Users._ID, User.Users._ID);
		userProjectionMap.put(User.Users.ACCESS_LEVEL, User.Users.ACCESS_LEVEL);
		userProjectionMap.put(User.Users.EMAIL, User.Users.EMAIL);
		userProjectionMap.put(User.Users.PROFILE_ID, User.Users.PROFILE_ID);
		userProjectionMap.put(User.Users.TOKEN, User.Users.TOKEN);
		userProjectionMap.put(User.Users.USERNAME, User.Users.USERNAME);
		userProjectionMap.put(User.Users.ZIP, User.Users.ZIP);
		userProjectionMap.put(User.Users.MEMBER_LEVEL, User.Users.MEMBER_LEVEL);
		userProjectionMap.put(User.Users.MEMBER_LEVEL_NAME, User.Users.MEMBER_LEVEL_NAME);
		userProjectionMap.put(User.Users.MEMBER_ID, User.Users.MEMBER_ID);
		userProjectionMap.put(User.Users.SHOW_ADS, User.Users.SHOW_ADS);
		userProjectionMap.put(User.Users.SHOW_ADS_TOGGLE, User.Users.SHOW_ADS_TOGGLE);
		userProjectionMap.put(User.Users.DEFAULT_TOGGLE_STATE, User.Users.DEFAULT_TOGGLE_STATE);
		userProjectionMap.put(User.Users.CAN_TOGGLE_ADS, User.Users.CAN_TOGGLE_ADS);


		containersProjectionMap = new HashMap<>();
		containersProjectionMap.put("_id", "_id");
		containersProjectionMap.put("container_type_id", "container_type_id");
		containersProjectionMap.put("profile_id", "profile_id");
		containersProjectionMap.put("options", "options");
		containersProjectionMap.put("name", "name");
		containersProjectionMap.put("local_map_id", "local_map_id");

		lastSearchProjectionMap = new HashMap<String, String>();
		lastSearchProjectionMap.put("_id", "_id");
		lastSearchProjectionMap.put("spot_id", "spot_id");

		// Includes last_wind_ob_utc and fav_spot_id, which onUpgrade adds to spots tables that
		// lack them.
		spotProjectionMap = new HashMap<String, String>();
		spotProjectionMap.put("_id", "_id");
		spotProjectionMap.put("fav_spot_id", "fav_spot_id");
		spotProjectionMap.put("alert_active", "alert_active");
		spotProjectionMap.put("alert_exists", "alert_exists");
		spotProjectionMap.put("distance", "distance");
		spotProjectionMap.put("favorite_sort_order", "favorite_sort_order");
		spotProjectionMap.put("is_favorite", "is_favorite");
		spotProjectionMap.put("latitude", "latitude");
		spotProjectionMap.put("longitude", "longitude");
		spotProjectionMap.put("spot_message", "spot_message");
		spotProjectionMap.put("name", "name");
		spotProjectionMap.put("provider", "provider");
		spotProjectionMap.put("rank", "rank");
		spotProjectionMap.put("region_id", "region_id");
		spotProjectionMap.put("source_message", "source_message");
		spotProjectionMap.put("status_id", "status_id");
		spotProjectionMap.put("status_message", "status_message");
		spotProjectionMap.put("timestamp", "timestamp");
		spotProjectionMap.put("spot_type", "spot_type");
		spotProjectionMap.put("upgrade_available", "upgrade_available");
		spotProjectionMap.put("water_temperature", "water_temperature");
		spotProjectionMap.put("wave_height", "wave_height");
		spotProjectionMap.put("wave_period", "wave_period");
		spotProjectionMap.put("wind_direction_text", "wind_direction_text");
		spotProjectionMap.put("wind_direction_deg", "wind_direction_deg");
		spotProjectionMap.put("wind_speed_average", "wind_speed_average");
		spotProjectionMap.put("wind_speed_gust", "wind_speed_gust");
		spotProjectionMap.put("wind_speed_lull", "wind_speed_lull");
		spotProjectionMap.put("air_temperature", "air_temperature");
		spotProjectionMap.put("thumbnail", "thumbnail");
		spotProjectionMap.put("pressure", "pressure");
		spotProjectionMap.put("wind_desc", "wind_desc");
		spotProjectionMap.put("last_wind_ob_utc", "last_wind_ob_utc");

	}

	/**
	 * Opens calvarix.db at DATABASE_VERSION; the platform calls onCreate when the file is new and
	 * onUpgrade when its stored version is lower.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("onCreateDatabase", "true");
			db.execSQL("CREATE TABLE " + TABLE_NAME_USER + " ("
					+ User.Users._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ User.Users.EMAIL + " VARCHAR(255)," + User.Users.ACCESS_LEVEL
					+ " INTEGER," + User.Users.PROFILE_ID + " INTEGER,"
					+ User.Users.USERNAME + " VARCHAR(255)," + User.Users.ZIP
					+ " INTEGER," + User.Users.TOKEN + " VARCHAR(255),"
					+ User.Users.MEMBER_LEVEL_NAME + " VARCHAR(255)," +
					User.Users.SHOW_ADS + " VARCHAR(255)," +
					User.Users.SHOW_ADS_TOGGLE + " VARCHAR(255)," +
					User.Users.DEFAULT_TOGGLE_STATE + " VARCHAR(255)," +
					User.Users.CAN_TOGGLE_ADS + " VARCHAR(255)," +
					User.Users.MEMBER_LEVEL + " VARCHAR(255)," +
					User.Users.MEMBER_ID + " VARCHAR(255)" +
				");");
			

			db.execSQL("CREATE TABLE " + TABLE_NAME_LAST_SEARCH + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "spot_id INTEGER" +
				");");


			// ON CONFLICT REPLACE on the primary key makes inserting a spot whose _id already
			// exists replace the old row instead of failing, so a spot list can be written again
			// without deleting it first.
			db.execSQL("CREATE TABLE " + TABLE_NAME_SPOT + " ("
					+ "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
					+ "alert_active BOOLEAN," +
					"alert_exists BOOLEAN," +
					"distance REAL," +
					"favorite_sort_order INTEGER," +
					"is_favorite BOOLEAN," +
					"latitude REAL," +
					"longitude REAL," +
					"spot_message TEXT," +
					"name VARCHAR(255)," +
					"provider INTEGER," +
					"rank REAL," +
					"region_id INTEGER," +
					"source_message TEXT," +
					"status_id INTEGER," +
					"status_message TEXT," +
					"timestamp TIMESTAMP," +
					"spot_type INTEGER," +
					"upgrade_available BOOLEAN," +
					"water_temperature REAL," +
					"wave_height REAL," +
					"wave_period REAL," +
					"wind_direction_text VARCHAR(255)," +
					"wind_direction_deg INTEGER," +
					"wind_speed_average REAL," +
					"wind_speed_gust REAL," +
					"wind_speed_lull REAL," +
					"air_temperature REAL," +
					"thumbnail TEXT," +
					"pressure REAL," +
					"wind_desc TEXT," +
					"last_wind_ob_utc REAL," +
					"fav_spot_id INTEGER" +
				");");

			db.execSQL("CREATE TABLE " + TABLE_NAME_CONTAINERS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "container_type_id VARCHAR(255)," +
					"profile_id VARCHAR(255)," +
					"name VARCHAR(255)," +
					"local_map_id INTEGER," +
					"options TEXT" +
				");");
		}

		/**
		 * Destroys all four tables with their data and rebuilds the current schema; IF EXISTS lets
		 * this run even when a table is already gone.
		 */
		private void dropForOldVersions(SQLiteDatabase db) {
			// kill all existing tables and recreate them
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SPOT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LAST_SEARCH);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTAINERS);
			onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("Upgrade Old Version:", " " + oldVersion + " New Version: "
					+ newVersion);

			Cursor cur;

			// No case breaks until 29, so control falls through from the stored version downward.
			// For example, old version 24 runs the drop at 24, 25 and 28, three rebuilds, then the
			// column checks at 29; old version 29 only runs the checks. Rebuilt tables already
			// hold every checked column, so after a drop the checks change nothing.
			switch (oldVersion) {
			case 1:
				dropForOldVersions(db);
			case 2:
				dropForOldVersions(db);
			case 3:
				dropForOldVersions(db);
			case 4:
				dropForOldVersions(db);
			case 5:
				dropForOldVersions(db);
			case 6:
				dropForOldVersions(db);
			case 7:
				dropForOldVersions(db);
			case 8:
				dropForOldVersions(db);
			case 9:
				dropForOldVersions(db);
			case 10:
				dropForOldVersions(db);
			case 11:
				dropForOldVersions(db);
			case 12:
				dropForOldVersions(db);
			case 13:
				dropForOldVersions(db);
			case 14:
				dropForOldVersions(db);
			case 15:
				dropForOldVersions(db);
			case 16:
				dropForOldVersions(db);
			case 17:
				dropForOldVersions(db);
			case 18:
				dropForOldVersions(db);
			case 19:
				dropForOldVersions(db);
			case 20:
				dropForOldVersions(db);
			case 21:
				dropForOldVersions(db);
			case 22:
				dropForOldVersions(db);
			case 23:
				dropForOldVersions(db);
			case 24:
				dropForOldVersions(db);
			case 25:
				dropForOldVersions(db);
			case 26:
			case 28:
				dropForOldVersions(db);
			case 29:
				// add columns missing from older schemas
				cur = db.rawQuery("SELECT * FROM " + TABLE_NAME_SPOT + " LIMIT 0", null);
				// The LIMIT 0 query returns no rows but its cursor still carries the table's
				// column names, which getColumnIndex tests; -1 means the column is absent.
				if(cur.getColumnIndex("last_wind_ob_utc") == -1){
					db.execSQL("ALTER TABLE " + TABLE_NAME_SPOT + " ADD COLUMN last_wind_ob_utc INTEGER DEFAULT 0");
				}
				if(cur.getColumnIndex("fav_spot_id") == -1){
					db.execSQL("ALTER TABLE " + TABLE_NAME_SPOT + " ADD COLUMN fav_spot_id INTEGER DEFAULT 0");
				}
				cur.close();

				cur = db.rawQuery("SELECT * FROM " + TABLE_NAME_USER + " LIMIT 0", null);
				if(cur.getColumnIndex(User.Users.MEMBER_ID) == -1){
					// SQLite matches table names without regard to case, so userData names the
					// same table as TABLE_NAME_USER.
					db.execSQL("ALTER TABLE userData ADD COLUMN " + User.Users.MEMBER_ID + " VARCHAR(255) DEFAULT ''");
				}
				cur.close();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns how many rows SQLite removed; on the table URIs a null or empty where deletes every
	 * row of that table.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case USER:
			count = db.delete(TABLE_NAME_USER, where, whereArgs);
			break;
		case SPOTS:
			count = db.delete(TABLE_NAME_SPOT, where, whereArgs);
			break;
		case SPOT:
			// For "spot/42" the path segments are "spot" and "42", so rowId is "42"; the matcher
			// has already ensured it is numeric. A caller's where is appended in parentheses,
			// giving for example "_id = 42 AND (name = ?)", and whereArgs fill only the caller's
			// placeholders.
			String rowId = uri.getPathSegments().get(1);
			count = db.delete(TABLE_NAME_SPOT, "_id = " + rowId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;
		case LAST_SEARCH:
			count = db.delete(TABLE_NAME_LAST_SEARCH, where, whereArgs);
			break;
		case CONTAINERS:
			count = db.delete(TABLE_NAME_CONTAINERS, where, whereArgs);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the URI are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * SPOT reports a single-item type and the table URIs report directory types; the user type
	 * comes from User.Users.CONTENT_TYPE.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case USER: return User.Users.CONTENT_TYPE;
		case SPOT: return "vnd.android.cursor.item/vnd.com.calvarix.android.data.spot";
		case SPOTS: return "vnd.android.cursor.dir/vnd.com.calvarix.android.data.spot";
		case LAST_SEARCH: return "vnd.android.cursor.dir/vnd.int";
		case CONTAINERS: return "vnd.android.cursor.dir/vnd.com.weatherflow.library.data.container";
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long rowId;

		switch (sUriMatcher.match(uri)) {
		case USER:
			// The second argument names a column SQLite sets to NULL when values is empty, so a
			// null or empty argument still inserts a row instead of failing for having no columns.
			rowId = db.insert(TABLE_NAME_USER, User.Users.USERNAME, values);

			break;
		// The id in a "spot/#" URI is not used here: the row's _id comes from values, and an
		// existing _id is replaced because of the spots table's conflict clause.
		case SPOT:
			rowId = db.insert(TABLE_NAME_SPOT, "name", values);
			break;
		case SPOTS:
			rowId = db.insert(TABLE_NAME_SPOT, "name", values);
			break;
		case LAST_SEARCH:
			rowId = db.insert(TABLE_NAME_LAST_SEARCH, "spot_id", values);
			break;
		case CONTAINERS:
			rowId = db.insert(TABLE_NAME_CONTAINERS, "local_map_id", values);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id, which is appended
		// to the request URI, e.g. ".../spots" with row 7 gives ".../spots/7", and observers of
		// that row URI are notified.
		if (rowId >= 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		// Reached only when insert returned -1, so the message always reports that value.
		throw new SQLException("Failed to insert row " + rowId + " into " + uri);
	}

	/**
	 * Only builds the helper; the database file is opened, created or upgraded on the first
	 * getWritableDatabase call in a data method.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case USER:
			qb.setTables(TABLE_NAME_USER);
			qb.setProjectionMap(userProjectionMap);
			break;
		case SPOT:
			qb.setTables(TABLE_NAME_SPOT);
			qb.setProjectionMap(spotProjectionMap);
			// appendWhere is combined with the caller's selection by AND, so a selection can
			// narrow but not widen the single-row match.
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		case SPOTS:
			qb.setTables(TABLE_NAME_SPOT);
			qb.setProjectionMap(spotProjectionMap);
			break;
		case LAST_SEARCH:
			qb.setTables(TABLE_NAME_LAST_SEARCH);
			qb.setProjectionMap(lastSearchProjectionMap);
			break;
		case CONTAINERS:
			qb.setTables(TABLE_NAME_CONTAINERS);
			qb.setProjectionMap(containersProjectionMap);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The writable handle serves reads too, and on a fresh install or version change its first
		// opening runs the helper's onCreate or onUpgrade. No grouping or having clause is
		// applied, and a null sortOrder leaves order to SQLite.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		if (c != null) {
			// Registers the cursor for change notifications on the request URI, which the
			// notifyChange calls in insert, update and delete send.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Mirrors delete: SPOT confines the update to the row id in the second path segment, the table
	 * URIs use where as given, and observers are notified whatever the count.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case USER:
			count = db.update(TABLE_NAME_USER, values, where, whereArgs);
			break;
		case SPOT:
			String segment = uri.getPathSegments().get(1);
			count = db.update(TABLE_NAME_SPOT, values, "_id = " + segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;
		case SPOTS:
			count = db.update(TABLE_NAME_SPOT, values, where, whereArgs);
			break;
		case LAST_SEARCH:
			count = db.update(TABLE_NAME_LAST_SEARCH, values, where, whereArgs);
			break;
		case CONTAINERS:
			count = db.update(TABLE_NAME_CONTAINERS, values, where, whereArgs);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Static so the static initializer and User.Users.CONTENT_URI build on the same authority; the
	 * matcher recognises only URIs with it.
	 */
	public static String getAuthority() {
		return "com.calvarix.android.CalvaRixProvider";
	}
}
