/*
 * Shows the TOEIC study screen: onCreate inflates the eng_toeic layout and keeps the display
 * awake, and onDestroy only defers to the base class.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

public class EngToeic extends Activity {
	
	private Activity activity = this;
	private String tableName = "study_toeic";
	private boolean studyFlag = false;
	private int index = 0;
	/**
	 * Per-item checked flags, held in a list that starts as null.
	 */
	private ArrayList<Boolean> checkedStates = null;
	private boolean loaded = false;
	private Spinner spinner = null;
	private Button prevButton = null;
	private Button nextButton = null;
	
	private SQLiteDatabase database = null;
	private Mp3StreamPlayer mp3Player = null;
	private CallStateWatcher callWatcher = null;
	private ProgressDialog progressDialog = null;
	
	// Activity Life Cycle Event
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eng_toeic);
		
		// keepScreenOn is called once, at creation, with this activity.
		AppUtil.keepScreenOn(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
