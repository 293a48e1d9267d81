/*
 * Shows the items of a two-level category and unit set one at a time in a WebView, with sound
 * controls. Unit titles, item counts and sound flags come from a local SQLite table. Each item's
 * HTML is fetched over HTTP on a worker thread and handed to loadHandler on the UI thread. All
 * navigation goes through goToItem: an index outside the current unit moves the spinners, and
 * their listeners reload units and call goToItem again, with goToLast carrying a "land on the last
 * item" request across those callbacks. One of two player types is created in onCreate, chosen by
 * platform version, and its auto-next events arrive through playerHandler.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;

public class Item109 extends Activity {
	private Activity activity = this;
	private String tableName = "study_109";
	private boolean initialized = false;
	/**
	 * One-based index of the shown item, set only when a load result arrives, so while a load runs
	 * it still holds the previous item.
	 */
	private int itemIndex = 0;
	/**
	 * One-based, always spinner position plus one; category is also the pid used to query units.
	 */
	private int category;
	private int unit;
	private int itemCount;
	/**
	 * Parallel lists indexed by unit spinner position, rebuilt by each loadUnitList call.
	 */
	private ArrayList<Integer> unitItemCounts = null;
	private ArrayList<Boolean> unitHasSound = null;
	private boolean hasSound;
	/**
	 * Set by selectCategory and selectUnit and cleared by the unit listener, so a backward step
	 * lands on the last unit and then its last item.
	 */
	private boolean goToLast = false;
	/**
	 * False when the screen was opened for a single category; navigation limits then stop at that
	 * category's units.
	 */
	private boolean categoryVisible = true;

	private Spinner categorySpinner = null, unitSpinner = null;
	private ImageButton prevButton = null, nextButton = null;
	private WebView itemView;
	private SQLiteDatabase database = null;
	private Mp3StreamPlayer mp3Player = null;
	private MediaStreamController webPlayer = null;
	private CallStateWatcher callWatcher = null;
	private ProgressDialog progressDialog = null;
	private WebSwipeHandler navigator;
	private ImageButton playButton, pauseButton, stopButton;
	private Button langButton, loopButton, autoNextButton;
	AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			AppUtil.logMessage("On category selected : " + String.valueOf(position));
			category = position + 1;
			loadUnitList(category);
			// Stepping back into a category with 5 units selects unit 5 and passes goToLast on, so
			// the unit listener then opens that unit's last item.
			selectUnit(goToLast ? unitSpinner.getCount() : 1, goToLast);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	AdapterView.OnItemSelectedListener unitListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			AppUtil.logMessage(String.format("unit selected : %d", position));
			unit = position + 1;
			// Positions match because loadUnitList adds adapter entries and list entries in the
			// same row order.
			itemCount = unitItemCounts.get(position);
			hasSound = unitHasSound.get(position);
			AppUtil.logMessage(String.format("Unit Changed : %d, %d", unit, itemCount));

			// when stepping back from the next unit, start at its last item
			int target = 1;
			if (goToLast) {
				goToLast = false;
				target = itemCount;
			}
			goToItem(target);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private View.OnClickListener prevListener = new View.OnClickListener() {
		public void onClick(View v) {
			goToItem(itemIndex - 1);
		}
	};
	private View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			goToItem(itemIndex + 1);
		}
	};
	/**
	 * Runs on the UI thread with the result posted by loadItem, closing the progress dialog and
	 * updating navigation for the item actually shown.
	 */
	private final Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgress();
			Bundle bundle = msg.getData();
			itemIndex = bundle.getInt("item");
			itemView.loadDataWithBaseURL("", bundle.getString("result"), "text/html", "UTF-8", null);
			itemView.scrollTo(0, 0);
			AppUtil.logMessage("loadItem Result : " + String.valueOf(itemIndex));
			updateNavButtons();
			if (mp3Player != null) {
				// The player key is category_unit_item, for example "2_3_7" for category 2, unit
				// 3, item 7.
				mp3Player.setParam(String.format("%d_%d_%d", category, unit, itemIndex));
				if (!hasSound)
					mp3Player.disableButtons();
				else if (mp3Player.consumePending()) {
					Handler h = new Handler();
					Runnable r = new Runnable() {
						public void run()
						{  playButton.performClick(); }
					};
					h.postDelayed(r, 250);
				}
			} else {
				webPlayer.connectTo(String.format("%d_%d_%d", category, unit, itemIndex));
				if (!hasSound)
					webPlayer.disableButtons();
				else if (webPlayer.consumePending()) {
					Handler h = new Handler();
					Runnable r = new Runnable() {
						public void run()
						{  playButton.performClick(); }
					};
					h.postDelayed(r, 250);
				}
			}
			onItemShown();
			System.gc();
		}
	};

	private Handler playerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// What 2 is the auto-next event; what 1 is accepted and ignored, and anything else
				// is only logged.
				case 2: {
					// arg1 1: repeat within the unit, 2: continue through all units
					AppUtil.logMessage("mp3 AUTO NEXT");
					if (mp3Player != null) {
						mp3Player.pendingPlay = true;
						if (msg.arg1 == 1)
							goToItem(itemIndex < itemCount ? itemIndex + 1 : 1);
						else if (msg.arg1 == 2) {
							// Mode 2 runs on into following units and categories, and only after
							// the very last item starts over at the first.
							if (!isLastItem())
								goToItem(itemIndex + 1);
							else
								goToFirstItem();
						}
					} else {
						webPlayer.pendingPlay = true;
						if (msg.arg1 == 1)
							goToItem(itemIndex < itemCount ? itemIndex + 1 : 1);
						else if (msg.arg1 == 2) {
							if (!isLastItem())
								goToItem(itemIndex + 1);
							else {
								goToFirstItem();
							}
						}
					}
					break;
				}
				case 1: {
					break;
				}
				default:
					AppUtil.logMessage("MP3Core Notify EXCEPTION WHAT : " + String.valueOf(msg.what));
			}
		}
	};

	private void initViews()
	{
		categorySpinner = (Spinner) findViewById(R.id.spinCate);
		unitSpinner = (Spinner) findViewById(R.id.spinUnit);
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		pauseButton = (ImageButton) findViewById(R.id.btnPause);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		langButton = (Button) findViewById(R.id.btnLang);
		loopButton = (Button) findViewById(R.id.btnLoop);
		autoNextButton = (Button) findViewById(R.id.btnAutoNext);
		itemView = (WebView) findViewById(R.id.webItem);

		categorySpinner.setOnItemSelectedListener(categoryListener);
		unitSpinner.setOnItemSelectedListener(unitListener);
		prevButton.setOnClickListener(prevListener);
		nextButton.setOnClickListener(nextListener);

		AppUtil.configureWebView(itemView);
		navigator = new WebSwipeHandler(itemView, prevButton, nextButton);
	}

	private void selectCategory(int value)
	{
		selectCategory(value, false);
	}

	private void selectCategory(int value, boolean lastItem)
	{
		goToLast = lastItem;
		categorySpinner.setSelection(value - 1, false);
	}

	private void showProgress()
	{
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.msg_waiting));
	}

	private void selectUnit(int value)
	{
		selectUnit(value, false);
	}

	private void selectUnit(int value, boolean lastItem)
	{
		goToLast = lastItem;
		unitSpinner.setSelection(value - 1, false);
	}

	private void hideProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void goToItem(int index)
	{
		AppUtil.logMessage(String.format("go - %d / %d", index, itemCount));
		// Index 0 moves to the previous unit and itemCount plus one to the next; only indexes from
		// 1 to itemCount load directly.
		if (index < 1)
			goPrevUnit();
		else if (index > itemCount)
			goNextUnit();
		else {
			loadItem(index);
		}
	}

	private void updateNavButtons()
	{
		// Prev is disabled only on the first item of the whole set: category 1, unit 1, item 1, or
		// unit 1, item 1 when the category is fixed.
		prevButton.setEnabled(categoryVisible ? (category != 1 || unit != 1 || itemIndex != 1) : (unit != 1 || itemIndex != 1));
		nextButton.setEnabled(!isLastItem());
	}

	private void loadUnitList(int cate)
	{
		AppUtil.logMessage("loadUnitList : " + String.valueOf(cate));
		try {
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.spinner_1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			unitItemCounts = new ArrayList<Integer>();
			unitHasSound = new ArrayList<Boolean>();
			// Rows are the units whose pid is the category, in uid order; columns are uid, title,
			// item count and a sound flag where "1" means the unit has sound.
			Cursor cursor = database.rawQuery("SELECT uid,title,icnt,sound FROM " + tableName + " WHERE " + String.format("pid=%d", cate) + " ORDER BY uid", null);
			while (cursor.moveToNext()) {
				String title = cursor.getString(1);
				adapter.add(title.equals("") ? "Unit " + cursor.getString(0) : title);
				unitItemCounts.add(cursor.getInt(2));
				unitHasSound.add(cursor.getString(3).equals("1"));
			}
			cursor.close();
			unitSpinner.setAdapter(adapter);
		} catch (Exception e) {
			AppUtil.logMessage("loadUnitList Exception " + e.getMessage());
		}
		System.gc();
	}

	private void loadItem(final int itemNo)
	{
		// The request runs off the UI thread; result starts as "ERROR" so a failed request still
		// posts a message that closes the progress dialog.
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				String result = "ERROR";
				try {
					AppUtil.logMessage("loadItem : " + String.valueOf(itemNo));
					// For category 2, unit 3, item 7 the body is key=109&param1=2_3&param2=7.
					result = AppUtil.postFormLines("http://chatserver.example/mobile/items/get.php", String.format("key=109&param1=%d_%d&param2=%d", category, unit, itemNo));
				} catch (Exception e) {
				}
				Message msg = loadHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("item", itemNo);
				bundle.putString("result", result);
				msg.setData(bundle);
				loadHandler.sendMessage(msg);
			}
		});
		// showProgress creates a dialog only when none is open, so overlapping loads share one
		// dialog.
		showProgress();
		// As a daemon thread it does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private boolean isLastItem()
	{
		// True only at the last item of the last unit of the last category, or of the last unit
		// when the category is fixed.
		return categoryVisible ? (category >= categorySpinner.getCount() && unit >= unitSpinner.getCount() && itemIndex >= itemCount) : (unit >= unitSpinner.getCount() && itemIndex >= itemCount);
	}

	private void hideCategorySpinner()
	{
		categorySpinner.setVisibility(View.GONE);
		categoryVisible = false;
	}

	// After the last item: the first category, or the first unit of the category that the screen
	// was opened for.
	private void goToFirstItem() {
		// When the category is fixed and unit is already 1, item 1 is loaded directly, since
		// selecting the spinner's current position does not call the unit listener again.
		if (categoryVisible)
			selectCategory(1);
		else if (unit > 1)
			selectUnit(1);
		else
			goToItem(1);
	}

	private void goNextUnit() {
		AppUtil.logMessage("goNextUnit");
		// From the last unit it selects the next category, whose listener opens unit 1, item 1.
		if (unit == unitSpinner.getCount())
			selectCategory(category + 1);
		else
			selectUnit(unit + 1);
	}

	private void goPrevUnit() {
		AppUtil.logMessage("goPrevUnit");
		// Passes true so the previous unit or category opens at its last item.
		if (unit == 1)
			selectCategory(category - 1, true);
		else
			selectUnit(unit - 1, true);
	}

	private void onItemShown()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_109);
		AppUtil.keepScreenOn(activity);
		initViews();
		try {
			// Opens or creates the database at a fixed path; on failure a toast is shown and the
			// screen stays without data or players.
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}
		catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}

		// Only one player is created, and loadHandler and onDestroy check mp3Player first to
		// decide which one is in use.
		if (AppUtil.isNougatOrNewer()) {
			webPlayer = new MediaStreamController(false, (WebView) findViewById(R.id.webmp3), "109sound", activity, playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton, null, playerHandler);
			callWatcher = new CallStateWatcher(activity, webPlayer);
		}
		else {
			mp3Player = new Mp3StreamPlayer(false, "109sound", activity, playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton, null, playerHandler);
			callWatcher = new CallStateWatcher(activity, mp3Player);
		}

		// Category entries come from a resource array; position p maps to category and pid p plus
		// one.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.c109_category, R.layout.spinner_1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
		initialized = true;
		int cate = 0;
		try {
			// A missing extra or missing extras bundle leaves cate at 0, meaning all categories
			// are browsable.
			cate = getIntent().getExtras().getInt("cate");
		} catch (Exception e) {
		}

		// A given category is selected before the spinner is hidden, which also limits navigation
		// to its units.
		if (cate != 0) {
			selectCategory(cate);
			hideCategorySpinner();
		}
		else
			selectCategory(1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses any open progress dialog, then closes the database and releases the call
		// watcher and whichever player exists.
		hideProgress();
		if (database != null) {
			database.close();
			database = null;
		}
		if (callWatcher != null)
			callWatcher.unbind();
		if (mp3Player != null)
			mp3Player.release();
		else if (webPlayer != null)
			webPlayer.release();
		System.gc();
	}
}
