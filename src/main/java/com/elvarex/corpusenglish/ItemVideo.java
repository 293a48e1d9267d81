/*
 * Lets the user browse video lessons by category and step, and opens the player for a chosen item.
 * Choosing a category rebuilds the step spinner from a per-category count and then selects a step.
 * Choosing a step queries the study_video table for that category and step, fills the list and
 * hands the rows to ItemYoutube.items. Category and step are kept as 1-based numbers, while
 * spinner positions are 0-based. The player asks for the previous or next step by broadcast. The
 * receiver moves the spinners with pendingPlay set, and the step listener then answers with a step
 * broadcast so the player reloads from the shared list.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemVideo extends Activity {
	private Activity activity = this;
	private boolean created = false;
	private VideoReceiver videoReceiver = null;
	/**
	 * Set by goPrev and goNext so that the next step selection tells the player to continue. It is
	 * cleared once that broadcast has been sent.
	 */
	private boolean pendingPlay = false;
	private SQLiteDatabase database = null;
	private final String tableName = "study_video";

	private Spinner categorySpinner = null;
	private Spinner stepSpinner = null;
	private ListView itemList = null;

	/**
	 * 1-based category number, taken from the spinner position plus one in categorySelectListener.
	 */
	int cateIndex;
	int stepIndex = 0;

	/**
	 * Read by categorySelectListener to pick the category's last step instead of its first. Both
	 * select methods set it, and every step selection resets it.
	 */
	boolean goToLast;
	ArrayList<HashMap<String, String>> items = null;

	private void bindViews() {
		categorySpinner = (Spinner) findViewById(R.id.spinCate);
		stepSpinner = (Spinner) findViewById(R.id.spinStep);
		itemList = (ListView) findViewById(R.id.listItem);

		categorySpinner.setOnItemSelectedListener(categorySelectListener);
		stepSpinner.setOnItemSelectedListener(stepSelectListener);
		itemList.setOnItemClickListener(itemClickListener);
	}

	/**
	 * True only at step 1 of category 1. The player uses it to disable its previous button at row
	 * zero.
	 */
	private boolean isFirst() {
		return (cateIndex == 1) && (stepIndex == 1);
	}

	/**
	 * Compares the 1-based numbers with spinner counts. With 3 categories and 4 steps in the
	 * third, only category 3 step 4 is last.
	 */
	private boolean isLast() {
		return (cateIndex == categorySpinner.getCount())
				&& (stepIndex == stepSpinner.getCount());
	}

	private void goPrev() {
		AppUtil.logMessage("ItemVideo::goPrev");
		pendingPlay = true;
		// At step 1 this moves to the previous category and asks for its last step, so playback
		// continues from the end of that category.
		if (stepIndex == 1) {
			selectCategory(cateIndex - 1, true);
		} else {
			selectStep(stepIndex - 1, true);
		}
	}

	private void goNext() {
		AppUtil.logMessage("ItemVideo::goNext");
		pendingPlay = true;
		// At the last step this advances to the next category, whose listener then selects its
		// first step.
		if (stepIndex == stepSpinner.getCount()) {
			selectCategory(cateIndex + 1);
		} else {
			selectStep(stepIndex + 1);
		}
	}

	void selectCategory(int catNum) {
		selectCategory(catNum, false);
	}

	void selectCategory(int catNum, boolean goToLast) {
		// Spinner positions are 0-based, so catNum 1 selects position 0. When the selection
		// changes, the spinner calls categorySelectListener, which reads goToLast.
		this.goToLast = goToLast;
		categorySpinner.setSelection(catNum - 1, false);
	}

	void selectStep(int stepNum) {
		selectStep(stepNum, false);
	}

	void selectStep(int stepNum, boolean goToLast) {
		// A changed selection reaches stepSelectListener, which loads the rows for stepNum.
		this.goToLast = goToLast;
		stepSpinner.setSelection(stepNum - 1, false);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows keep the video code under "url". A playlist header row has an empty code, so
			// clicking it opens nothing.
			String code = (String) ((HashMap) itemList
					.getItemAtPosition(position)).get("url");

			if (!code.equals("")) {
				Intent i = new Intent(activity, ItemYoutube.class);
				i.putExtra("code", code);
				// The player reads its start position, category, step and boundary flags from
				// these extras. It gets the rows themselves through ItemYoutube.items, which
				// loadItemList sets.
				i.putExtra("pos", position);
				i.putExtra("cate", cateIndex);
				i.putExtra("step", stepIndex);

				i.putExtra("isFirst", isFirst());
				i.putExtra("isLast", isLast());
				startActivity(i);
			}
		}
	};

	private void loadItemList(int catNum, int stepNum) {
		try {
			items = new ArrayList();
			// catNum and stepNum are ints, so only digits go into the SQL. Ordering by iid keeps
			// list positions equal to the indexes the player uses.
			Cursor c = database
					.rawQuery(
							"SELECT iid,title,url,txt FROM study_video WHERE "
									+ String.format("pid=%d AND sid=%d", catNum, stepNum)
									+ " ORDER BY iid", null);
			String titlePrefix = "";
			boolean isPlaylist = false;
			while (c.moveToNext()) {
				String url = c.getString(2);

				// A row without a url heads a playlist; the rows after it are indented
				if (url.equals("")) {
					isPlaylist = true;
					titlePrefix = "";
				} else if (isPlaylist) {
					// Example: rows with urls "", "a", "b" give the titles "H", " - A", " - B".
					// Rows before any header get no prefix.
					titlePrefix = " - ";
				}
				HashMap<String, String> row = new HashMap();
				row.put("iid", c.getString(0));
				row.put("title", titlePrefix + c.getString(1));
				row.put("url", url);
				row.put("txt", c.getString(3));

				items.add(row);
			}
			c.close();

			SimpleAdapter adapter = new SimpleAdapter(this.activity, items,
					R.layout.listview_1, new String[] { "title" },
					new int[] { android.R.id.text1 });

			itemList.setAdapter(adapter);

			// The player shares this list object. The step broadcast depends on it already holding
			// the new step's rows, which is why stepSelectListener loads first and broadcasts
			// afterwards.
			ItemYoutube.items = items;
		} catch (Exception e) {
			AppUtil.logMessage("loadItemList ERROR : " + e.getMessage());
		}

		System.gc();
	}

	private void loadStepList(int catNum) {
		try {
			// video_step holds one step count per category, indexed from 0. Category 2 reads
			// element 1, and a count of 3 adds "Step 1" to "Step 3".
			int count = getResources()
					.getIntArray(R.array.video_step)[(catNum - 1)];

			ArrayAdapter<CharSequence> stepAdapter = new ArrayAdapter(this.activity,
					R.layout.spinner_1);
			stepAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i = 1; i <= count; i++) {
				stepAdapter.add(String.format("Step %d", i));
			}
			stepSpinner.setAdapter(stepAdapter);
		} catch (Exception e) {
			AppUtil.logMessage("loadStepList ERROR : " + e.getMessage());
		}
		System.gc();
	}

	AdapterView.OnItemSelectedListener stepSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long id) {
			AppUtil.logMessage("OnStepSelect");

			stepIndex = (pos + 1);
			loadItemList(cateIndex, stepIndex);

			// Cleared so that a later selection by the user is not treated as a jump to the last
			// step.
			goToLast = false;
			if (pendingPlay) {
				pendingPlay = false;

				// The player's static fields are set before the broadcast because its text
				// requests read category and step.
				ItemYoutube.setPlaylistInfo(cateIndex, stepIndex, isFirst(),
						isLast());

				Intent intent = new Intent();
				intent.setAction("com.elvarex.corpusj.YOUTUBE_STEP");
				sendBroadcast(intent);
				AppUtil.logMessage("sendBroadcast");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	AdapterView.OnItemSelectedListener categorySelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long id) {
			AppUtil.logMessage("OnCateSelect");

			cateIndex = (pos + 1);
			loadStepList(cateIndex);

			// goToLast is true when goPrev crosses into the previous category. For example, a
			// category with 4 steps then selects step 4.
			int nStep = goToLast ? stepSpinner.getCount() : 1;
			selectStep(nStep);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_video);

		AppUtil.keepScreenOn(this);

		try {
			database = SQLiteDatabase.openDatabase(
					"/data/data/com.elvarex.corpusenglish/databases/data.db",
					null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException sqle) {
			// On failure this returns before views are bound or the receiver is registered, which
			// is why onDestroy checks videoReceiver for null.
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(sqle.getMessage());

			return;
		}

		bindViews();

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.video_category, R.layout.spinner_1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		categorySpinner.setPrompt("카테고리 선택");
		categorySpinner.setAdapter(adapter);

		created = true;

		videoReceiver = new VideoReceiver();
		// One receiver serves both actions, so the single unregisterReceiver in onDestroy removes
		// both registrations.
		registerReceiver(videoReceiver, new IntentFilter("com.elvarex.corpusj.VIDEO_PREV"));
		registerReceiver(videoReceiver, new IntentFilter("com.elvarex.corpusj.VIDEO_NEXT"));

		// Starts at the first category with goToLast false, so its first step is chosen.
		selectCategory(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (videoReceiver != null) // not registered when the database failed to open
			unregisterReceiver(videoReceiver);

		if (database != null) {
			database.close();
			database = null;
		}
		System.gc();
	}

	protected class VideoReceiver extends BroadcastReceiver {
		protected VideoReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is matched by prefix, and its suffix then picks the direction. Any other
			// suffix is ignored.
			if (intent.getAction().substring(0, "com.elvarex.corpusj.VIDEO_".length())
					.equals("com.elvarex.corpusj.VIDEO_")) {
				String action = intent.getAction().substring("com.elvarex.corpusj.VIDEO_".length());

				if (action.equals("PREV")) {
					goPrev();
				} else if (action.equals("NEXT")) {
					goNext();
				}
			}
			System.gc();
		}
	}
}
