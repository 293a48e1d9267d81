/*
 * Opens the config database file at schema version 1 and builds its tables through
 * AppUtil.createTables on first use; on a version change it drops config and corpus_search, then
 * recreates them.
 */
package com.elvarex.corpusenglish;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigDbHelper extends SQLiteOpenHelper {
	public ConfigDbHelper(Context context) {
		super(context, "corpusenglish_config.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppUtil.createTables(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE config");
		db.execSQL("DROP TABLE corpus_search");
		
		AppUtil.createTables(db);
	}
	
}
