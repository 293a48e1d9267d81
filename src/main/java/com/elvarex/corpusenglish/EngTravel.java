/*
 * Presents travel English in three tabs backed by one SQLite database. The first tab is a category
 * list with pictures that drills into a category's sentences, the second holds situation sentences
 * grouped under expandable headers, and the third is a links page that toggles between a bundled
 * HTML page and a list of URLs. One ListView serves the category, detail and links modes, and
 * setMode decides which views are visible and records currentMode for the back key. A chosen
 * sentence opens in the item viewer together with the list it came from, held in currentItems.
 * bindViews must run before any load method, since every loader uses the bound views.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EngTravel extends Activity {

	private Activity activity = this;
	private SQLiteDatabase database = null;

	/**
	 * Tab button ids: tab 0 is the main list, tab 1 the situations and tab 2 the links, matching
	 * the switch in selectTab.
	 */
	int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3 };
	int currentTab = 0;

	private LinearLayout titleLayout = null;
	private ListView listView = null;
	private ExpandableListView expandableList = null;
	private LinearLayout itemLayout = null;
	private Button menuButton1 = null;
	private Button menuButton2 = null;
	private WebView webView = null;

	/**
	 * Display modes: list is the category list, expandable the situations, detail one category's
	 * sentences under its header, and links the web page or URL list.
	 */
	private final short modeList = 0;
	private final short modeExpandable = 1;
	private final short modeDetail = 2;
	private final short modeLinks = 3;

	private short currentMode = modeList;
	/**
	 * Category whose sentences are shown, with 0 meaning the top-level category list; going back
	 * to tab 0 reopens this category.
	 */
	private int currentCategory = 0;
	
	/**
	 * List handed to the item viewer; it points at partItems or at one situation group, depending
	 * on where the last click came from.
	 */
	public ArrayList<HashMap<String,String> > currentItems = null;
	public ArrayList<HashMap<String,String> > partItems = null;

	/**
	 * Situation group headers, with the rows for the header at index i kept at the same index i of
	 * situationItems; both are built on the first visit and then reused.
	 */
	public ArrayList<HashMap<String,String> > situationGroups = null;
	public ArrayList<ArrayList<HashMap<String,String> > > situationItems = null;


	// Private Class Adapter
	private class TravelEntry {
		/**
		 * Value of the travel table's no column; it selects both the category's picture file and
		 * its sentences through idxNo.
		 */
		int index;
		String korean;
		String english;

		public TravelEntry(int index, String korean, String english) {
			this.index = index;
			this.korean = korean;
			this.english = english;
		}
	}

	private class TravelAdapter extends BaseAdapter {
		Context context;
		ArrayList<TravelEntry> entries;
		LayoutInflater inflater;

		public TravelAdapter(Context c, ArrayList<TravelEntry> items) {
			context = c;
			entries = items;

			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated for each row rather than reusing convertView.
			convertView = inflater.inflate(R.layout.listview_pic, parent,
					false);

			TextView tv01 = (TextView) convertView.findViewById(R.id.text01);
			TextView tv02 = (TextView) convertView.findViewById(R.id.text02);
			ImageView img01 = (ImageView) convertView.findViewById(R.id.img01);

			TravelEntry item = (TravelEntry) getItem(position);
			tv01.setText(item.korean);
			tv02.setText(item.english);

			Bitmap bm;
			// Any exception while loading the picture is swallowed, so the row still shows its
			// text.
			try {
				bm = loadBitmap(item.index);
				img01.setImageBitmap(bm);
			} catch (Exception e) {
			}
			return convertView;
		}
	}

	// Initialization & Event Handlers
	private void bindViews() {

		titleLayout = (LinearLayout) findViewById(R.id.layoutTitle);
		listView = (ListView) findViewById(R.id.listItem);
		expandableList = (ExpandableListView) findViewById(R.id.exlist);
		itemLayout = (LinearLayout) findViewById(R.id.layoutItem);
		menuButton1 = (Button) findViewById(R.id.btnMenu1);
		menuButton2 = (Button) findViewById(R.id.btnMenu2);
		webView = (WebView) findViewById(R.id.webItem);

		webView.getSettings().setSupportZoom(true);
		
		// Set list handlers
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				HashMap<String, String> entryMap = null;

				// Tabs 0 and 2 share this ListView, so the current tab decides how a row is read;
				// tab 1 uses the expandable list instead.
				switch (currentTab) {
				// Main List
				case 0:
					// In list mode a row is a category TravelEntry; in detail mode it is a
					// sentence map from partItems.
					if (currentMode == modeList) {
						TravelEntry entry = (TravelEntry) listView
								.getItemAtPosition(position);
						showEntry(entry);
					} else {
						// currentItems is set before opening, so the viewer receives the list that
						// the clicked position belongs to.
						currentItems = partItems;
						openItemView(currentItems.get(position), position);
					}
					break;
				// Links
				case 2:
					// A link row is a map whose url value holds the eng column read in loadLinks.
					entryMap = (HashMap<String, String>) listView
							.getItemAtPosition(position);
					AppUtil.openUrl(activity, entryMap.get("url"));
					break;
				}
			}
		});

		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// The group index picks the sublist, so childPosition counts only within
						// that group.
						currentItems = situationItems.get(groupPosition);
						openItemView(currentItems.get(childPosition), childPosition);

						// Returning false leaves the click unconsumed.
						return false;
					}
				});

		// Set button handlers
		menuButton1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu(1);
			}
		});
		menuButton2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu(2);
			}
		});
	}

	// Interface
	public void mOnClick(View view) {
		if (AppUtil.handleMenuClick(activity, view))
			return;

		int i = 0;
		switch (view.getId()) {
		case R.id.tab1:
			i = 0;
			break;
		case R.id.tab2:
			i = 1;
			break;
		case R.id.tab3:
			i = 2;
			break;

		default:
			return;
		}
		selectTab(i);
	}

	private void selectTab(int number) {
		if (number == currentTab)
			return;

		// The old tab's button is fetched before currentTab changes, so its background can be
		// switched off.
		Button button = (Button) findViewById(tabIds[currentTab]);
		((Button) findViewById(tabIds[number]))
				.setBackgroundResource(R.drawable.menutab_on);
		button.setBackgroundResource(R.drawable.menutab_off);
		currentTab = number;

		switch (currentTab) {
		case 0:
			// Tab 0 restores the view that was last open: the category list when no category is
			// chosen, otherwise that category's sentences.
			if (currentCategory == 0)
				loadMainList();
			else
				loadPartList(currentCategory);
			break;
		case 1:
			loadSituations();
			break;
		case 2:
			loadLinks();
			break;
		}
	}

	/**
	 * Fills the detail header in layout1 with the category picture and its two captions.
	 */
	private void showHeader(int index, String kor, String eng) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout1);
		Bitmap bm = loadBitmap(index);

		ImageView iv = (ImageView) layout.findViewById(R.id.img01);
		TextView tv01 = (TextView) layout.findViewById(R.id.text01);
		TextView tv02 = (TextView) layout.findViewById(R.id.text02);
		iv.setImageBitmap(bm);
		tv01.setText(kor);
		tv02.setText(eng);
	}

	/**
	 * A true mode gives the selected look, btn_on with white text; false gives btn_off with black
	 * text.
	 */
	private void styleButton(Button button, boolean mode) {
		int color;
		if (mode) {
			button.setBackgroundResource(R.drawable.btn_on);
			color = Color.WHITE;
		} else {
			button.setBackgroundResource(R.drawable.btn_off);
			color = Color.BLACK;
		}
		button.setTextColor(color);
	}

	private void showEntry(TravelEntry entry) {
		showHeader(entry.index, entry.korean, entry.english);
		loadPartList(entry.index);
	}

	private void openItemView(Object item, int position) {
		HashMap<String,String> map = (HashMap<String,String>)item;

		Intent intent = new Intent(activity, EngItemView.class);

		intent.putExtra("title", "Travel English");
		intent.putExtra("ukey", "travel");
		intent.putExtra("key", map.get("key"));
		intent.putExtra("pos", position);
		intent.putExtra("list", currentItems);

		AppUtil.searchActivity = activity;
		startActivity(intent);
	}

	private void setMode( short mode) {
		currentMode = mode;
		Log.d("DEBUG_TAG", "setMode : " + String.format("%d", mode));
		

		// Only detail mode shows the category header.
		titleLayout.setVisibility( mode == modeDetail ? View.VISIBLE : View.GONE);
		switch ( mode) {
			case modeList:
			case modeDetail:
			case modeLinks:
				listView.setVisibility( View.VISIBLE);
				expandableList.setVisibility( View.GONE);
				break;
			case modeExpandable:
				expandableList.setVisibility( View.VISIBLE);
				listView.setVisibility( View.GONE);
				break;
		}

		// Links mode always starts on the web page (menu 1); every other mode hides both the item
		// layout and the web view.
		if ( mode == modeLinks) {
			itemLayout.setVisibility( View.VISIBLE);
			switchMenu( 1);
		}
		else {
			itemLayout.setVisibility( View.GONE);
			webView.setVisibility( View.GONE);
		}
	}
	
	// Private Methods ////////////////////////////////////////////////////////////////
	private Bitmap loadBitmap( int index) {
		// Pictures are named by a two-digit index; for example, index 7 gives
		// img/travel/travel_Location07.png.
		return AppUtil.loadAssetBitmap( activity, "img/travel/travel_Location" + String.format("%02d.png", index));
	}
	
	private void loadMainList() {
		// Resetting the category makes tab 0 and the back key land on this list again.
		currentCategory = 0;
		setMode( modeList);

		ArrayList<TravelEntry> items = new ArrayList<TravelEntry>();
		// Rows with idxNo=0 are the top-level categories, and their no value becomes
		// TravelEntry.index.
		Cursor c = database.rawQuery("SELECT [no],kor,eng"
				+ " FROM travel WHERE idxNo=0 ORDER BY [no]", null);
		while (c.moveToNext()) {
			items.add(new TravelEntry(c.getInt(0), c.getString(1), c
					.getString(2)));
		}
		c.close();

		TravelAdapter adapter = new TravelAdapter(this, items);
		listView.setAdapter(adapter);
		System.gc();
	}

	private void loadSituations() {
		setMode( modeExpandable);
		// Groups are built only once; later visits only switch the mode and keep the adapter that
		// is already attached.
		if ( situationGroups != null)
			return;
		// Fifteen group headers. Rows are assigned to groups by position, not by header text, so
		// the header order must follow the order of head values in travel_sit.
		String[] headers = { "0-9", "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ",
				"ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

		situationGroups = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < headers.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", headers[i]);
			situationGroups.add(map);
		}

		situationItems = new ArrayList<ArrayList<HashMap<String, String>>>();
		try {
			Cursor c = database.rawQuery("SELECT idx,kor,eng,[key],head"
					+ " FROM travel_sit ORDER BY idx", null);
	
			ArrayList<HashMap<String, String>> groupItems = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
			// Rows arrive ordered by idx, and each change of head closes the group collected so
			// far and starts a new one. Because lastHead starts at 0, heads 0,0,1,2 give groups of
			// 2, 1 and 1 rows. If the first row's head is 1, an empty group is added first.
			int lastHead = 0;
			
			while (c.moveToNext()) {
				map = new HashMap<String, String>();
				map.put("kor", c.getString(1));
				map.put("eng", c.getString(2));
				map.put("key", c.getString(3));
				map.put("idx", c.getString(0));
	
				if ( c.getInt(4) != lastHead) {
					situationItems.add(groupItems);
					groupItems = new ArrayList<HashMap<String, String>>();
					lastHead = c.getInt(4);
				}
				groupItems.add(map);
			}
			// Adds the last group, since no later change of head closes it.
			situationItems.add(groupItems);
			c.close();
			
			@SuppressWarnings("deprecation")
			SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
					activity, situationGroups,
					R.layout.simple_expandable_list_item_1,
					new String[] { "name" }, new int[] { android.R.id.text1 },
					situationItems, R.layout.listview_2_white,
					new String[] { "kor", "eng" }, new int[] {
							android.R.id.text1, android.R.id.text2 }

					);
			expandableList.setAdapter(adapter);
		}
		catch ( Exception e) {
			Log.d( "DEBUG_TAG", e.getMessage());
		}
		
		System.gc();
	}

	/**
	 * Menu 1 shows the web page; any other number shows the URL list in the shared ListView.
	 */
	private void switchMenu( int no) {
		if ( no == 1) {
			styleButton( menuButton1, true);
			styleButton( menuButton2, false);
			webView.setVisibility( View.VISIBLE);
			listView.setVisibility( View.GONE);
		}
		else {
			styleButton( menuButton1, false);
			styleButton( menuButton2, true);
			webView.setVisibility( View.GONE);
			listView.setVisibility( View.VISIBLE);
		}
	}
	
	private void loadLinks() {
		setMode( modeLinks);
		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map;
		// Rows with part=3 are links: kor is the display name and eng holds the URL, stored under
		// the keys name and url.
		Cursor c = database.rawQuery(
				"SELECT kor,eng" + " FROM travel"
				+ " WHERE part=3" + " ORDER BY idxNo"
				, null
				);
		while (c.moveToNext()) {
			map = new HashMap<String,String>();
			map.put("name", c.getString(0));
			map.put("url", c.getString(1));
			items.add(map);
		}
		c.close();
		
		SimpleAdapter adapter = new SimpleAdapter(activity,
			items,
			R.layout.listview_2_white,
			new String[] {"name", "url"},
			new int[] {android.R.id.text1, android.R.id.text2}
			);
		
		listView.setAdapter(adapter);
		System.gc();
	}

	private void loadPartList(int index) {
		// The category and detail mode are set before the query, so the back key and tab 0 return
		// here.
		currentCategory = index;
		setMode( modeDetail);
		
		partItems = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		// Category sentences are rows with part=1 whose idxNo equals the category's no, returned
		// in no order; index is an int, so only digits enter the clause.
		Cursor c = database.rawQuery("SELECT key,kor,eng" + " FROM travel"
				+ " WHERE part=1" + " AND idxNo=" + String.format("%d", index)
				+ " ORDER BY no", null);
		
		while (c.moveToNext()) {
			map = new HashMap<String, String>();
			map.put("key", c.getString(0));
			map.put("kor", c.getString(1));
			map.put("eng", c.getString(2));
			partItems.add(map);
		}
		
		c.close();

		SimpleAdapter adapter = new SimpleAdapter(this, partItems,
				R.layout.listview_2_white, new String[] { "kor", "eng" },
				new int[] { android.R.id.text1, android.R.id.text2 });

		listView.setAdapter(adapter);
		System.gc();
	}

	// Activity Life Cycle Events
	@Override
	public void onBackPressed() {
		// In detail mode, back returns to the category list instead of leaving the activity.
		if ( currentMode == modeDetail) {
			loadMainList();
			return;
		}
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eng_travel);

		AppUtil.keepScreenOn(activity);
		
		// If the database cannot be opened, a toast is shown and nothing is bound or loaded.
		try {
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}

		bindViews();

		// The links page is loaded once up front; switchMenu only changes its visibility.
		webView.loadUrl("file:///android_asset/html/travel_info.html");

		loadMainList();
	}

	// Activity Life Cycle
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (database != null) {
			database.close();
			database = null;
		}
		System.gc();
	}
	
}
