/*
 * Browses study content in three screens: a category list, the units of one category, and a single
 * item shown in a WebView. Unit rows come from a local SQLite table and item pages are fetched
 * over HTTP. onCreate opens the database and either lists categories or, when the launching intent
 * carries a nonzero "cate" extra, goes straight to that category's units with defaultMode off.
 * Opening a unit runs loadUnit, then goItem, then fetchItem, whose background thread posts the
 * page to itemHandler; itemHandler shows it, sets currentItem, refreshes the nav buttons and
 * retargets the audio player. loadUnits and loadUnit must set the shared position fields before
 * goItem reads itemCount.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemGateway extends Activity {
	private Activity activity = this;

	/**
	 * Table read by loadUnits; rows are filtered by the pid column and ordered by uid.
	 */
	private String tableName = "study_109";

	private ViewGroup listFrame, viewFrame;
	
	// GUI controls
	private TextView titleView;
	private ListView listView;
	private WebView webView;
	private ImageButton playButton, pauseButton, stopButton;
	private Button langButton, loopButton, autoNextButton;

	private WebSwipeHandler webNavigator;
	
	/**
	 * categoryCount bounds findCategoryIndex's search and stays 0 when the activity starts with a
	 * category, so every lookup then returns -1.
	 */
	private int categoryCount = 0, itemCount;
	/**
	 * currentUnit and currentItem are 1-based; currentItem is set only when a fetched page arrives
	 * in itemHandler, not when the fetch starts.
	 */
	private int currentCategory, currentUnit, currentItem = 0;
	/**
	 * Parallel lists indexed by unit position minus one: unitIds holds each row's icnt column,
	 * which loadUnit uses as the unit's item count, and unitSoundFlags holds whether the sound
	 * column equals "1".
	 */
	private ArrayList<Integer> unitIds = null;
	private ArrayList<Boolean> unitSoundFlags = null;
	
	/**
	 * False when a category extra was given, which keeps the title hidden and limits prev/next
	 * checks to the opened category.
	 */
	private boolean defaultMode = true;
	
	/**
	 * Parallel arrays: categoryIds[k] is the pid passed to loadUnits and categoryNames[k] is its
	 * list label; both stay null when started with a category.
	 */
	private int[] categoryIds = null;
	private String[] categoryNames = null;

	/**
	 * Sound flag of the unit loaded last, copied by loadUnit; itemHandler disables the player
	 * buttons when it is false.
	 */
	private boolean unitSoundFlag;

	private int viewState = 1;	// 1:Category, 2:ContentList, 3:Content(WebView)
	
	private ImageButton prevButton = null;
	private ImageButton nextButton = null;
	private SQLiteDatabase database = null;

	// MP3 audio and player
	private Mp3StreamPlayer mp3Player = null;
	
	// 레거시(mp3 없을때) 사용되는 플레이어
	private MediaStreamController webPlayer = null;
	
	// Player controller
	private CallStateWatcher callWatcher = null; 

	/**
	 * Null means no dialog is showing, so repeated show calls do not stack dialogs and repeated
	 * dismiss calls do nothing.
	 */
	private ProgressDialog waitDialog = null;
	
	//---------------------------------------------------------------------------

	private AdapterView.OnItemClickListener unitClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// On the category screen the row picks a category id; on the unit list the 0-based row
			// becomes a 1-based unit, e.g. row 0 opens unit 1.
			switch (viewState) {
			case 1:
				loadUnits(categoryIds[position], true);
				break;
			case 2:
				selectUnit(position + 1);
				break;
			default:
				break;
			}
		}
	};

	//---------------------------------------------------------------------------
	
	private void showCategories() {
		// Replaces whatever adapter the list holds, such as a unit list, with the category names
		// before switching screens.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.listview_1_white2, categoryNames);
		listView.setAdapter(adapter);
		setViewState(1);
	}
	
	//---------------------------------------------------------------------------
	
	private void setViewState(int state) {
		// Because viewState starts at 1, a first call with state 1 changes no visibility.
		if (viewState == state)
			return;
		
		switch (state) {
		case 1: // category list
			titleView.setVisibility(View.GONE);
			listFrame.setVisibility(View.VISIBLE);
			viewFrame.setVisibility(View.GONE);
			break;				
		case 2: // content list
			// The title is shown only in category mode; the content screen leaves the title's
			// visibility as it was.
			if (defaultMode)
				titleView.setVisibility(View.VISIBLE);
			listFrame.setVisibility(View.VISIBLE);
			viewFrame.setVisibility(View.GONE);
			break;
		case 3: // WebView
			listFrame.setVisibility(View.GONE);
			viewFrame.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		viewState = state;		
	}
	
	
	//---------------------------------------------------------------------------

	private void loadUnits(int categoryId, boolean show) {
		Cursor cursor;
		AppUtil.logMessage("loadItems ; " + String.valueOf(categoryId));
		
		// show title
		showTitle(categoryId);
		
		try {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.listview_1_white2);
			unitIds = new ArrayList<Integer>();
			unitSoundFlags = new ArrayList<Boolean>();
			int u = 1;
			// Rows come back in uid order, so list row p is unit p+1 in every other method.
			cursor = database.rawQuery("SELECT uid,title,icnt,sound FROM " + tableName + " WHERE " + String.format("pid=%d", categoryId) + " ORDER BY uid", null);
			while (cursor.moveToNext()) {
				String text = cursor.getString(1);
				// Category mode labels a row by its title, falling back to "Unit " plus uid when
				// empty; otherwise labels come from the counter u, e.g. u=2 gives "Unit 02. 200".
				if (defaultMode) {
					if (text.equals(""))
						text = "Unit " + cursor.getString(0);
				} else {
					// 번호부터 100개 단위로 자르기
					text = String.format("Unit %02d. %d", u, (u - 1) * 100 + 1 + 99);
				}
				adapter.add(text);
				unitIds.add(cursor.getInt(2));
				unitSoundFlags.add(cursor.getString(3).equals("1"));
				u++;
			}
			cursor.close();
			listView.setAdapter(adapter);
		} catch (Exception e) {
			AppUtil.logMessage("loadUnitList Exception " + e.getMessage());
		}
		System.gc();
		// show is false when stepping across categories from the content screen, so the WebView
		// stays in front while the unit list is replaced behind it.
		if (show)
			setViewState(2);
		// Updated even when the query failed.
		currentCategory = categoryId;
	}
	
	private void goNextUnit() {
		AppUtil.logMessage("goNextUnit");
		// At the category's last unit, loads the next category in categoryIds order without
		// changing screens and opens its first unit; otherwise opens the following unit at item 1.
		if (currentUnit == listView.getCount()) {
			// 다음 카테고리로 - 목록 조회
			int index = findCategoryIndex(currentCategory);
			loadUnits(categoryIds[index + 1], false);
			selectUnit(1);
		} else {
			selectUnit(currentUnit + 1);
		}		
	}
	
	private void showTitle(int categoryId) {
		// In category mode the label comes from categoryNames; otherwise the id indexes the
		// resource array directly, id n giving entry n-1.
		if (categoryNames != null) {
			titleView.setText("▶" + categoryNames[findCategoryIndex(categoryId)]);	
		} else {
			String[] titles = getResources().getStringArray(R.array.c109_category);
			titleView.setText("▶" + titles[categoryId - 1]);
		}
	}
	/**
	 * unitId is a 1-based list position; goLast opens the unit's last item, which goPrevUnit uses
	 * when stepping backwards.
	 */
	private void loadUnit(int unitId, boolean goLast) {
		currentUnit = unitId;
		itemCount = unitIds.get(unitId-1);
		
		unitSoundFlag = unitSoundFlags.get(unitId-1);
		AppUtil.logMessage("loadItem ; " + String.format("unit=%d ; %d, %d", unitId, itemCount, unitSoundFlag ? 1 : 0));
		
		goItem(goLast ? itemCount : 1);
	}
	
	/**
	 * Linear search returning the array index of the id, or -1 when it is not among the first
	 * categoryCount entries.
	 */
	private int findCategoryIndex(int categoryId) {
		for (int k = 0; k < categoryCount ; k++) {
			if (categoryIds[k] == categoryId)
				return k;
		}
		return -1;
	}
	
	private void goPrevUnit() {
		AppUtil.logMessage("goPrevUnit");
		// 이전 Unit으로, 처음이면 이전 카테고리의 Last Item
		int catIndex, unitId = currentUnit;
		// From unit 1 the previous category's list is loaded without changing screens and its last
		// unit is opened at its last item; otherwise the previous unit is opened at its last item.
		if (currentUnit == 1) {
			catIndex = findCategoryIndex(currentCategory);
			loadUnits(categoryIds[catIndex - 1], false);
			unitId = listView.getCount();
			
		} else {
			unitId--;
		}
		loadUnit(unitId, true);
	}
	
	private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = ProgressDialog.show(activity, getString(R.string.app_name),
					getString(R.string.msg_waiting));
		}
	}
	
	private void selectUnit(int unitId) {
		loadUnit(unitId, false);
	}
	
	private void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	//-------------------------------------------------------------------------	
	private void goItem(int index) {
		AppUtil.logMessage(String.format("go - %d / %d", index, itemCount));
		
		// Out-of-range indexes change unit instead of fetching: 0 leads to the previous unit's
		// last item, itemCount+1 to the next unit's first item; the prev and next buttons produce
		// exactly these values.
		if (index < 1) {
			goPrevUnit();
			return;
		} else if (index > itemCount) {
			goNextUnit();
			return;
		}
		fetchItem(index);
	}
	
	/**
	 * Created as a field on the main thread, so fetched pages are applied there; the bundle's item
	 * number, not the requested one stored elsewhere, becomes currentItem.
	 */
	private final Handler itemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissWaitDialog();
			Bundle bundle = msg.getData();
			setViewState(3);
			currentItem = bundle.getInt("item");
			
			// On a failed fetch the shown page is the text ERROR set in fetchItem.
			webView.loadDataWithBaseURL("", bundle.getString("result"), "text/html", "UTF-8", null);			
			webView.scrollTo(0, 0);
			
			AppUtil.logMessage("loadItem Result : " + String.valueOf(currentItem));
			updateNavButtons();
			if (mp3Player != null) {
				// Player key is category_unit_item, e.g. category 4, unit 2, item 5 gives "4_2_5".
				mp3Player.setParam(String.format("%d_%d_%d", currentCategory, currentUnit, currentItem));
				
				if (!unitSoundFlag) {
					mp3Player.disableButtons();
				} else {
					// consumePending reports the auto-next request set by playerHandler; playback
					// then resumes by clicking the play button 250 ms later.
					if (mp3Player.consumePending()) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								playButton.performClick();
							}
						}, 250);
					}
				}
			} else {
				webPlayer.connectTo(String.format("%d_%d_%d", currentCategory, currentUnit, currentItem));
				if (!unitSoundFlag) {
					webPlayer.disableButtons();
				} else {
					if (webPlayer.consumePending()) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								playButton.performClick();
							}
						}, 250);
					}
				}				
			}			
			onLoadDone();
			System.gc();
		}
	};
	
	private void onLoadDone() {
		
	}
	
	
	private void fetchItem(final int item) {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception leaves the result as "ERROR", which is still posted so the handler
				// dismisses the wait dialog.
				String r = "ERROR";
				try {
					// currentCategory and currentUnit are read on this worker thread when it runs,
					// while item is captured from the argument.
					AppUtil.logMessage("openItem : " + String.format("%d, %d, %d", currentCategory, currentUnit, item));
					r = AppUtil.postFormLines("http://content.example/mobile/items/get.php", String.format("key=109&param1=%d_%d&param2=%d", currentCategory, currentUnit, item));
				} catch (Exception e) {
				}

				Message msg = itemHandler.obtainMessage();
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("item", item);
	    		bundle.putString("result", r);
	    		msg.setData(bundle);
	    		itemHandler.sendMessage(msg);
			}
		});
		// Shown before the thread starts, so the handler's dismiss cannot run before the dialog
		// exists.
		showWaitDialog();
		t.setDaemon(true);
		t.start();
	}
	
	//--------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------

	private void updateNavButtons() {
		if (defaultMode)
			prevButton.setEnabled((currentCategory != 1) || (currentUnit != 1) || (currentItem != 1));    // 현재 C1U1 일때 비활성
		else
			prevButton.setEnabled(!((currentUnit == 1) && (currentItem == 1)));	// 현재 U1 일때 비활성
		nextButton.setEnabled(!isLastItem());
	}
	
	private boolean isLastItem() {
		// Without a category list the last item of the last unit ends navigation; with one, only
		// the last item of the last listed category does.
		if (!defaultMode)
			return (currentUnit >= listView.getCount()) && (currentItem >= itemCount);
		else
			return (findCategoryIndex(currentCategory) == categoryCount - 1) && (currentUnit >= listView.getCount()) && (currentItem >= itemCount);
	}

	//--------------------------------------------------------------------------------------------

	private View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps by one; goItem turns 0 or itemCount+1 into a unit change.
			goItem(currentItem - 1);
		}
	};
	
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goItem(currentItem + 1);
		}
	};

	//--------------------------------------------------------------------------------------------
	
	// for menu
	public void mOnClick(View v) {
		// Menu buttons are passed to AppUtil; no other views are handled here.
		if (AppUtil.handleMenuClick(activity, v))
			return;
	}
	
	@Override
	public void onBackPressed() {
		// Back moves up one screen: content to unit list after stopping audio, and unit list to
		// categories in category mode; any other case closes the activity.
		switch (viewState) {
		case 2: // content list
			if (defaultMode) {	// 카테고리 화면으로 이동
				showCategories();
				return;
			}
			break;
		case 3: // content
			if (webPlayer != null) {
				webPlayer.release();				
			} else if (mp3Player.isPlaying()) {
				// just playing(no stopped) - cancel only
				mp3Player.stop();
			}
			setViewState(2);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_gateway);

		AppUtil.keepScreenOn(activity);	// Screen turn off disabled.		 

		try {
			// Opens the database at a fixed app path, creating it if missing; on failure onCreate
			// returns with no controls wired.
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null,
					SQLiteDatabase.CREATE_IF_NECESSARY);			
		} catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}

		// Controls
		
		listFrame = (ViewGroup)findViewById(R.id.list_frame);
		viewFrame = (ViewGroup)findViewById(R.id.view_frame);
		
		titleView = (TextView)findViewById(R.id.txtTitle);
		listView = (ListView)findViewById(R.id.listItem);
		webView = (WebView)findViewById(R.id.webItem);

		prevButton = (ImageButton)findViewById(R.id.btnPrev);
		nextButton = (ImageButton)findViewById(R.id.btnNext);

		playButton = (ImageButton)findViewById(R.id.btnPlay);
		pauseButton = (ImageButton)findViewById(R.id.btnPause);
		stopButton = (ImageButton)findViewById(R.id.btnStop);
		langButton = (Button)findViewById(R.id.btnLang);
		loopButton = (Button)findViewById(R.id.btnLoop);
		autoNextButton = (Button)findViewById(R.id.btnAutoNext);
		
		listView.setOnItemClickListener(unitClickListener);
		
		// Initialize buttons
		prevButton.setOnClickListener(prevClickListener);
		nextButton.setOnClickListener(nextClickListener);
		
		// Initialize webview
		AppUtil.configureWebView(webView);
		webNavigator = new WebSwipeHandler(webView, prevButton, nextButton);
		
		// Create MP3 player
		mp3Player = new Mp3StreamPlayer(false, "109sound", activity, 
			playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton, null, playerHandler);

		callWatcher = new CallStateWatcher(activity, mp3Player);
		
		TextView toptitle = (TextView) findViewById(R.id.toptitle);

		// cate stays 0 when there are no extras; missing extras make the lookup throw, and the
		// exception is ignored.
		int cate = 0;
		try {
			Bundle b = getIntent().getExtras();
			cate = b.getInt("cate");	
		} catch (Exception e) {};
		
		if (cate == 0) {
			// for categories
			toptitle.setText("Gateway English");
			
			// 표시할 카테고리
			int[] categories = {0, 1, 2, 3, 7};
			
			String[] titles = getResources().getStringArray(R.array.c109_category);
			// Resource index i becomes category id i+1, e.g. entry 7 gives id 8 labelled
			// titles[7]; these ids are what loadUnits queries as pid.
			categoryCount = categories.length;
			categoryNames = new String[categoryCount];
			categoryIds = new int[categoryCount];
			int c = 0;
			for(int i : categories) {
				 categoryNames[c] = titles[i];
				 categoryIds[c] = i + 1;
				 c++;
			}
			showCategories();
		} else {
			defaultMode = false;
			toptitle.setText("Mom's English");
			
			// for Units(Sentence list) - 소분류별
			loadUnits(cate, true);
		}
	}
	
	/**
	 * Handles player notifications. what 2 is an auto-next request: arg1 1 cycles within the unit,
	 * wrapping from the last item to item 1, and arg1 2 advances until isLastItem is true.
	 * pendingPlay is set first so itemHandler restarts playback when the next page arrives; what 1
	 * is ignored and other codes are logged.
	 */
	private Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // auto next
				AppUtil.logMessage("mp3 AUTO NEXT");
				if (mp3Player != null) {
					mp3Player.pendingPlay = true;
					if (msg.arg1 == 1) {
						if (currentItem < itemCount)
							goItem(currentItem + 1);
						else
							goItem(1);
					} else if ((msg.arg1 == 2) && !isLastItem()) {
						goItem(currentItem + 1);
					}					
				} else {
					webPlayer.pendingPlay = true;
					if (msg.arg1 == 1) {
						if (currentItem < itemCount)
							goItem(currentItem + 1);
						else
							goItem(1);
					} else if ((msg.arg1 == 2) && !isLastItem()) {
						goItem(currentItem + 1);
					}
				}
				break;
			case 1:
				break;
			default:
				AppUtil.logMessage("MP3Core Notify EXCEPTION WHAT : " + String.valueOf(msg.what));
				break;
			}	
		}		
	};
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissWaitDialog();
		// Closed and nulled so a second call does nothing.
		if (database != null) {
			database.close();			
			database = null;
		}
		
		// the players are not made when the database failed to open
		if (callWatcher != null) callWatcher.unbind();
		// stop and release sound player
		if (mp3Player != null) {
			mp3Player.release();
		} else if (webPlayer != null) {
			webPlayer.release();
		}
		
		System.gc();
	}
}
