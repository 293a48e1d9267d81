/*
 * Lets the user browse the survival material at three levels: categories from a string resource,
 * units per category from the local SQLite table, and items whose HTML is fetched from a text
 * server. viewMode 1 shows categories, 2 shows a category's units under a title, and 3 shows the
 * item page; list taps and back presses move between them. Every item move goes through goToItem,
 * which either crosses unit and category borders through goPrevUnit and goNextUnit or starts
 * fetchItemAsync. Its worker thread posts the page to loadHandler, which updates the view, the nav
 * buttons and the audio player. The player's auto-next notices arrive on notifyHandler and
 * re-enter goToItem.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemSurvival extends Activity {
	private Activity activity = this;

	private ViewGroup listFrame;
	private ViewGroup viewFrame;
	private TextView titleView;
	private ListView listView;
	private WebView webView;

	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Button langButton;
	private Button loopButton;
	private Button autoNextButton;
	private LinearLayout mediaLayout;

	private WebSwipeHandler navigator;

	/**
	 * categoryKey is sent with each item request; soundKey is handed to whichever player onCreate
	 * builds.
	 */
	private final String tableName = "survival";
	private final String categoryKey = "survival2";
	private final String soundKey = "survival_sound2";
	/**
	 * Number of category titles, set in onCreate and read by isLastItem.
	 */
	private int categoryCount = 0;

	/**
	 * Current position: category, item within the unit, unit within the category, and that unit's
	 * item count taken from its icnt column.
	 */
	private int categoryIndex;
	private int itemIndex = 0;
	private int unitIndex;
	private int unitItemCount;

	/**
	 * icnt per unit, indexed like the unit list rows; loadCategory rebuilds it for each category.
	 */
	private ArrayList<Integer> unitCounts = null;

	/**
	 * Starts at 1, so the first setViewMode(1) from loadCategories returns early and the layout's
	 * initial visibility must already show the list.
	 */
	private int viewMode = 1;
	private SQLiteDatabase database = null;

	private Mp3StreamPlayer mp3Player = null;
	private MediaStreamController webPlayer = null;
	private CallStateWatcher callWatcher = null;
	private ProgressDialog progressDialog = null;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In the category list a tap opens that category, going straight to its first item if
			// it has a single unit; in the unit list a tap opens that unit's first item; taps in
			// mode 3 are ignored.
			switch (viewMode) {
				case 1:
					loadCategory(position, true, true);
					break;
				case 2:
					selectUnit(position);
					break;
			}
		}
	};

	private View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Stepping past either end of the unit is handled inside goToItem.
			goToItem(itemIndex - 1);
		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			goToItem(itemIndex + 1);
		}
	};

	/**
	 * Runs on the main thread with the page from fetchItemAsync: switches to the item view, stores
	 * the item index the fetch was made for, renders the HTML and points the player at
	 * "category/primary" for that item.
	 */
	private final Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			Bundle b = msg.getData();
			setViewMode(3);
			itemIndex = b.getInt("item");
			webView.loadDataWithBaseURL("", b.getString("result"), "text/html", "UTF-8", null);
			webView.scrollTo(0, 0);
			int itemPrimary = computeItemPrimary(itemIndex);
			AppUtil.logMessage("loadItem Result : " + String.valueOf(itemIndex) + "=Primary=" + String.valueOf(itemPrimary));
			updateNavButtons();
			if (mp3Player != null) {
				mp3Player.setParam(String.format("%d/%d", categoryIndex, itemPrimary));
			}
			else if (webPlayer != null) {
				webPlayer.connectTo(String.format("%d/%d", categoryIndex, itemPrimary));
			}
			onPageReady();
			// Media controls are made invisible, not removed, for categories whose survival_sound
			// entry is not 1.
			if (hasSound(categoryIndex)) {
				mediaLayout.setVisibility(View.VISIBLE);
				if (mp3Player != null) {
					// consumePending reports an auto-next request; the play button is then clicked
					// 250 ms later, so playback goes through its own listener.
					if (mp3Player.consumePending()) {
						Handler handler = new Handler();
						Runnable r = new Runnable() {
							public void run() {
								playButton.performClick();
							}
						};
						handler.postDelayed(r, 250);
					}
				}
				else if (webPlayer.consumePending()) {
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							playButton.performClick();
						}
					};
					handler.postDelayed(r, 250);
				}
			}
			else {
				mediaLayout.setVisibility(View.INVISIBLE);
			}
			System.gc();
		}
	};

	/**
	 * Receives the player's notices: what 1 is ignored, 2 is an auto-next request, and any other
	 * value is only logged.
	 */
	private Handler notifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					break;
				case 2:
					AppUtil.logMessage("mp3 AUTO NEXT");
					// arg1 1: advance within the unit, wrapping to its first item; 2: advance unless at the last item
					if (mp3Player != null) {
						// Set before navigating so that loadHandler starts playback once the next
						// page has arrived.
						mp3Player.pendingPlay = true;
						if (msg.arg1 == 1) {
							goToItem((itemIndex < unitItemCount - 1) ? itemIndex + 1 : 0);
						}
						else if (msg.arg1 == 2 && (!isLastItem())) {
							goToItem(itemIndex + 1);
						}
					}
					else {
						webPlayer.pendingPlay = true;
						if (msg.arg1 == 1) {
							goToItem((itemIndex < unitItemCount - 1) ? itemIndex + 1 : 0);
						}
						else if (msg.arg1 == 2 && (!isLastItem())) {
							goToItem(itemIndex + 1);
						}
					}
					break;
				default:
					AppUtil.logMessage("MP3Core Notify EXCEPTION WHAT : " + String.valueOf(msg.what));
					break;
			}
		}
	};

	public void mOnClick(View v) {
		AppUtil.handleMenuClick(activity, v);
	}

	/**
	 * Each mode sets the visibility of the list and page frames, and modes 1 and 2 also set the
	 * title; mode 3 leaves the title as it was, and asking for the current mode does nothing.
	 */
	private void setViewMode(int newMode) {
		if (viewMode == newMode) return;
		switch (newMode) {
			case 1:
				titleView.setVisibility(View.GONE);
				listFrame.setVisibility(View.VISIBLE);
				viewFrame.setVisibility(View.GONE);
				break;
			case 2:
				titleView.setVisibility(View.VISIBLE);
				listFrame.setVisibility(View.VISIBLE);
				viewFrame.setVisibility(View.GONE);
				break;
			case 3:
				listFrame.setVisibility(View.GONE);
				viewFrame.setVisibility(View.VISIBLE);
				break;
		}
		viewMode = newMode;
	}

	/**
	 * Shows the category titles from the string resource and returns to mode 1; used at start and
	 * when backing out of a category.
	 */
	private void loadCategories () {
		String[] categoryTitles = getResources().getStringArray(R.array.survival_category);
		CategoryAdapter adapter = new CategoryAdapter(categoryTitles);
		listView.setAdapter(adapter);
		setViewMode(1);
	}

	private class CategoryAdapter extends BaseAdapter {
		String[] categories;
		LayoutInflater inflater = null;

		public CategoryAdapter(String[] titles) {
			categories = titles;
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return categories.length;
		}

		@Override
		public Object getItem(int position) {
			return categories[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			 if(view == null) {
				 view = inflater.inflate(R.layout.listview_1_white, null);
			 }
			 // A recycled row gets this position's text and background too.
			 TextView categoryView = (TextView) view.findViewById(android.R.id.text1);
			 categoryView.setText(categories[position]);
			 // The first five rows alternate between two shaded backgrounds, odd positions
			 // item_gra1 and even ones item_gra2; all later rows are white.
			 if (position < 5) categoryView.setBackgroundResource(((position % 2) == 1)?R.color.item_gra1:R.color.item_gra2);
			 else categoryView.setBackgroundColor(Color.WHITE);
			return view;
		}
	}

	/**
	 * Opens a category without the single-unit shortcut; used when crossing into a neighbouring
	 * category from the item view.
	 */
	private void openCategory(int category, boolean click) {
		loadCategory(category, click, false);
	}

	/**
	 * Fills the list with the category's unit titles ordered by no and rebuilds unitCounts in the
	 * same order. click switches to the unit list; callers crossing categories pass false to keep
	 * the item page. With skipSingle, a category holding one unit opens its first item at once,
	 * which onBackPressed mirrors.
	 */
	private void loadCategory(int category, boolean click, boolean skipSingle) {
		AppUtil.logMessage("loadItems ; " + String.valueOf(category));
		showCategoryTitle(category);
		try {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.listview_1_white2);
			unitCounts = new ArrayList<Integer>();
			String sql = "SELECT no,title,icnt FROM " + tableName + " WHERE " + String.format("cate=%d", category) + " ORDER BY no";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				adapter.add(cursor.getString(1));
				unitCounts.add(cursor.getInt(2));
			}
			cursor.close();
			listView.setAdapter(adapter);
		}
		catch (Exception e) {
			AppUtil.logMessage("loadUnitList Exception " + e.getMessage());
		}
		System.gc();
		if (click) setViewMode(2);
		// Set after the query and before selectUnit, whose item numbering reads it.
		categoryIndex = category;
		if (skipSingle) {
			if (listView.getCount() == 1) selectUnit(0);
		}
	}

	/**
	 * Moves to the next unit's first item, or to unit 0 of the next category at the end of a
	 * category; at the last unit of the last category nothing happens.
	 */
	private void goNextUnit () {
		AppUtil.logMessage("goNextUnit");
		if (unitIndex == listView.getCount() - 1) {
			if (isLastCategory()) return;
			openCategory(categoryIndex + 1, false);
			selectUnit(0);
		}
		else {
			selectUnit(unitIndex + 1);
		}
	}

	private void showCategoryTitle(int category) {
		String[] titles = getResources().getStringArray(R.array.survival_category);
		titleView.setText("▶" + titles[category]);
	}

	/**
	 * toLast starts at the unit's last item, for stepping backward; for example, an icnt of 12
	 * opens item 11.
	 */
	private void loadUnit(int unit, boolean toLast) {
		unitIndex = unit;
		unitItemCount = unitCounts.get(unit);
		AppUtil.logMessage("loadItem ; " + String.format("unit=%d ; %d", unit, unitItemCount));
		goToItem(toLast ? unitItemCount - 1 : 0);
	}

	/**
	 * At unit 0 it opens the previous category and sets unitIndex to that category's unit count,
	 * so the shared loadUnit call opens its last unit at its last item; at unit 0 of category 0
	 * nothing happens.
	 */
	private void goPrevUnit () {
		AppUtil.logMessage("goPrevUnit");
		if (unitIndex == 0) {
			if (categoryIndex == 0) return;
			openCategory(categoryIndex - 1, false);
			unitIndex = listView.getCount();
		}
		loadUnit(unitIndex - 1, true);
	}

	private void selectUnit(int unit) {
		loadUnit(unit, false);
	}

	/**
	 * An index below 0, or at or past unitItemCount, goes to the unit-crossing methods instead of
	 * being fetched.
	 */
	private void goToItem(int number) {
		AppUtil.logMessage(String.format("go - %d / %d", number, unitItemCount));
		if (number < 0) {
			goPrevUnit();
		}
		else if (number >= unitItemCount) {
			goNextUnit();
		}
		else {
			fetchItemAsync(number);
		}
	}

	private boolean isLastCategory() {
		String[] cstart = getResources().getStringArray(R.array.survival_cstart);
		// Measured against the survival_cstart array, while isLastItem uses the category title
		// count.
		return (cstart.length - 1) <= categoryIndex;
	}

	// Categories 0..4 number their items in blocks of 50 per unit
	private int computeItemPrimary(int itemIndex) {
			// Adds the category's starting number from survival_cstart, the unit offset and the
			// item index. For example, with a start of 100, unit 3 and item 7, category 2 gives
			// 100 + 150 + 7 = 257, while category 6 gives 100 + 3 + 7 = 110.
			int cstart = Integer.valueOf(getResources().getStringArray(R.array.survival_cstart)[categoryIndex]);
			AppUtil.logMessage("getItemPrimary : " + String.format("%d, %d, %d", cstart, unitIndex, itemIndex));
			return cstart + ((categoryIndex <= 4) ? (unitIndex * 50) : unitIndex) + itemIndex;
	}

	private void showProgress() {
		// Only one dialog exists at a time; dismissProgress clears the field so the next fetch
		// shows a new one.
		if (progressDialog == null) progressDialog = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.msg_waiting));
	}

	private void dismissProgress() {
		if (progressDialog != null)  {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private boolean hasSound(int category) {
		// survival_sound holds 1 for each category that has audio.
		return getResources().getIntArray(R.array.survival_sound)[category] == 1;
	}

	private void onPageReady() {
	}

	/**
	 * Fetches the item page off the main thread; on any exception the page text stays "ERROR". The
	 * requested index and the result go back to loadHandler in a message bundle.
	 */
	private void fetchItemAsync(final int number) {
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				String result = "ERROR";
				try {
					int primary = computeItemPrimary(number);
					AppUtil.logMessage("openItem : " + String.format("%d, %d, %d ; Primary=%d", categoryIndex, unitIndex, number, primary));
					result = AppUtil.postFormLines("http://textserver.example/mobile/corpusj/get.php", String.format("key=%s&param1=%d/%d", categoryKey, categoryIndex, primary));
				}
				catch (Exception e) {
				}
				Message m = loadHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("item", number);
				b.putString("result", result);
				m.setData(b);
				loadHandler.sendMessage(m);

			}
		});
		showProgress();
		// As a daemon thread it does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void updateNavButtons () {
		// Previous is disabled only at the first item of the first unit of the first category,
		// where goPrevUnit would do nothing.
		prevButton.setEnabled(!((categoryIndex == 0) && (unitIndex == 0) && (itemIndex == 0)));
		nextButton.setEnabled(!isLastItem());
	}

	private boolean isLastItem() {
		// True only in the last category, at its last unit, on that unit's last item.
		return (categoryIndex >= (categoryCount - 1)) && (unitIndex >= (listView.getCount() - 1)) && (itemIndex >= (unitItemCount - 1));
	}

	@Override
	public void onBackPressed() {
		// Back from units returns to categories. Back from an item stops playback and returns to
		// the unit list, or to the categories when the single-unit shortcut skipped that list.
		switch (viewMode) {
			case 2:
				loadCategories();
				break;
			case 3:
				if (mp3Player != null) {
					if (mp3Player.isPlaying()) mp3Player.stop();
				}
				else if (webPlayer != null) {
					webPlayer.stop();
				}
				if (listView.getCount() == 1) {
					loadCategories();
				}
				else {
					setViewMode(2);
				}
				break;
			default:
				super.onBackPressed();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_survival);

		AppUtil.keepScreenOn(activity);

		try {
			// If the database cannot be opened, the method returns before any view or player is
			// set up.
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}

		listFrame = (ViewGroup) findViewById(R.id.list_frame);
		viewFrame = (ViewGroup) findViewById(R.id.view_frame);
		titleView = (TextView) findViewById(R.id.txtTitle);
		listView = (ListView) findViewById(R.id.listItem);
		webView = (WebView) findViewById(R.id.webItem);
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		pauseButton = (ImageButton) findViewById(R.id.btnPause);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		langButton = (Button) findViewById(R.id.btnLang);
		loopButton = (Button) findViewById(R.id.btnLoop);
		autoNextButton = (Button) findViewById(R.id.btnAutoNext);
		mediaLayout = (LinearLayout) findViewById(R.id.layoutMedia);

		listView.setOnItemClickListener(itemClickListener);
		prevButton.setOnClickListener(prevClickListener);
		nextButton.setOnClickListener(nextClickListener);

		AppUtil.configureWebView(webView);
		navigator = new WebSwipeHandler(webView, prevButton, nextButton);

		// Nougat or newer gets the WebView-based controller and older versions the MP3 player;
		// only one is created, and the handlers branch on which one exists.
		if (AppUtil.isNougatOrNewer()) {
			webPlayer = new MediaStreamController (
					false, (WebView) findViewById(R.id.webmp3), soundKey, activity,
					playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton,
					null, notifyHandler);
			callWatcher = new CallStateWatcher(activity, webPlayer);
		}
		else {
			mp3Player = new Mp3StreamPlayer(
					false, soundKey, activity,
					playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton,
					null, notifyHandler);
			callWatcher = new CallStateWatcher(activity, mp3Player);
		}

		try {
			this.getIntent().getExtras().getInt("cate");
		}
		catch (Exception e) {
		}

		// Set before any navigation, because isLastItem reads it.
		categoryCount = getResources().getStringArray(R.array.survival_category).length;
		loadCategories();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so that no dialog is left attached to the closing activity.
		dismissProgress();
		if (database != null) {
			database.close();
			database = null;
		}
		if (callWatcher != null) callWatcher.unbind();
		if (mp3Player != null) mp3Player.release();
		if (webPlayer != null) webPlayer.release();
		System.gc();
	}
}
