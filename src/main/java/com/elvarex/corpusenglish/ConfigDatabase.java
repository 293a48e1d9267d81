/*
 * Wraps one writable SQLite connection opened through ConfigDbHelper. Callers get raw SQL
 * execution that reports failure as false, and raw queries that return cursors. close releases the
 * connection once and is also run from finalize.
 */
package com.elvarex.corpusenglish;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class ConfigDatabase {
	public SQLiteDatabase database = null; 

	public ConfigDatabase(Context context) {
		ConfigDbHelper dbHelper = new ConfigDbHelper(context);
		
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		if (database != null) {
			try {
				database.close();
				// Clearing the field makes any later close call, including the one from finalize,
				// do nothing.
				database = null;
			} catch (SQLiteException e) {
				AppUtil.logMessage("Config::finalize ; " + e.getMessage());
			}
		}
	}
	
	public boolean execSql(String sQuery) {
		try {
			database.execSQL(sQuery); 
		} catch (SQLiteException e) {
			AppUtil.logMessage("Config::execSQL ; " + e.getMessage());
			return false;
		}
		return true;
	}
	
	public Cursor query(String sQuery) {
		return database.rawQuery(sQuery, null);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		close();
	}
	
}
