/*
 * Defines the one history table, its column names used by DBHolder, and creates it on first open.
 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which drops the table and
 * creates it again. All call history stored on the device is lost when that happens.
 */
package com.britevio.professional.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_HISTORY = "tbl_history";

	/**
	 * An autoincrement key that DBHolder neither writes nor reads.
	 */
	public static final String COLUMN_ID = "_id";


	public static final String CALL_LOG_ID = "call_log_Id";
	public static final String CUST_NAME = "customerName";
	public static final String CALL_START_TIME = "call_start_time";
	public static final String CALL_DURATION = "call_duration";
	public static final String CATEGORY_NAME = "category_name";
	public static final String CALL_STARTED = "call_started";
	public static final String PRO_RATED = "pro_rated";
	public static final String OT_SESSION_ID = "ot_session_id";
	public static final String DATE_CREATED = "date_created";


	private static final String DATABASE_NAME = "BRITEVIO_DATA.db";
	/**
	 * Raising this number above the installed value triggers onUpgrade and wipes the table.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_HISTORY + "("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ CALL_LOG_ID + " text not null,"
			+ CUST_NAME + " text not null," + CALL_START_TIME + " text not null,"
			+ CALL_DURATION + " text not null," + CATEGORY_NAME + " text not null,"
			+ CALL_STARTED + " text not null," + PRO_RATED + " text not null,"+ OT_SESSION_ID + " text not null,"+ DATE_CREATED + " text not null"+
			");";


	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Prints the create statement to standard output before running it.
		System.out.print(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion
						+ ", which will destroy all old data");

		// Dropping before onCreate runs is needed, since the create statement has no "if not
		// exists" and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		onCreate(db);
	}

}
