/*
 * Reads and writes the call-history table through MySQLiteHelper. addHistory inserts one row,
 * GetAllHistory reads every row back as CallHistory objects, and deleteAll empties the table. Each
 * of these three fetches the writable database itself, so none needs open() first. close() closes
 * the helper's connection.
 */
package com.britevio.professional.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.britevio.professional.Pojo.CallHistory;

import java.util.ArrayList;

public class DBHolder {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here is the contract with GetAllHistory, which reads columns by index 0 to 8;
	 * reordering one list without the other puts values in the wrong fields. _id is not selected.
	 */
	private String[] allColumns = {
			MySQLiteHelper.CUST_NAME,
			MySQLiteHelper.CALL_START_TIME,
			MySQLiteHelper.CALL_DURATION,
			MySQLiteHelper.CATEGORY_NAME,
			MySQLiteHelper.CALL_LOG_ID,
			MySQLiteHelper.CALL_STARTED,
			MySQLiteHelper.PRO_RATED,
			MySQLiteHelper.OT_SESSION_ID,
			MySQLiteHelper.DATE_CREATED
	};

	Context context;

	public DBHolder(Context context) {
		dbHelper = new MySQLiteHelper(context);
		this.context = context;
	}

	


	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();

	}

	public void close() {
		dbHelper.close();
	}
	public void deleteAll() {
		database = dbHelper.getWritableDatabase();

		// A null where clause deletes every row.
		database.delete(MySQLiteHelper.TABLE_HISTORY, null,
				null);
	}
	
	

	
	
	/* Inserts one call history row. */
	public void addHistory(String cust_name, String call_start_time,String call_duration, String category_name,String call_log_id,String call_started,String pro_rated,String ot_Session_id,String date_created) {
		// Every column is declared not null, so a null argument makes the insert fail.
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.CUST_NAME, cust_name);
		values.put(MySQLiteHelper.CALL_START_TIME, call_start_time);
		values.put(MySQLiteHelper.CALL_DURATION, call_duration);
		values.put(MySQLiteHelper.CATEGORY_NAME, category_name);
		values.put(MySQLiteHelper.CALL_LOG_ID, call_log_id);
		values.put(MySQLiteHelper.CALL_STARTED, call_started);
		values.put(MySQLiteHelper.PRO_RATED, pro_rated);
		values.put(MySQLiteHelper.OT_SESSION_ID, ot_Session_id);
		values.put(MySQLiteHelper.DATE_CREATED, date_created);


		database = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert catches the constraint error and returns -1 instead of throwing,
		// and that result is dropped here.
		database.insert(MySQLiteHelper.TABLE_HISTORY, null, values);

	}

	public ArrayList<CallHistory> GetAllHistory() {
		ArrayList<CallHistory> dataList = new ArrayList<>();
		database = dbHelper.getWritableDatabase();
		// No sort order is given, so rows come back in whatever order SQLite returns them.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_HISTORY, allColumns, null, null, null, null, null);
		// An empty table skips the loop and returns an empty list, not null.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				CallHistory callHistory = new CallHistory();
				callHistory.setCustomerName(cursor.getString(0));
				callHistory.setCallStartTime(cursor.getString(1));
				callHistory.setCallDuration(cursor.getString(2));
				callHistory.setCategoryName(cursor.getString(3));
				callHistory.setCallLogId(cursor.getString(4));
				callHistory.setCallStarted(cursor.getString(5));
				callHistory.setProRated(cursor.getString(6));
				callHistory.setOtSessionId(cursor.getString(7));
				callHistory.setDateCreated(cursor.getString(8));

				dataList.add(callHistory);
			}
		}
		if (cursor != null) {
			// The cursor is closed before returning, whether or not it had rows.
			cursor.close();
		}

		return dataList;
	}

}
