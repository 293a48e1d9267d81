/*
 * Shows a tabbed list of sentence patterns read from a local SQLite table, one list per part, and
 * opens a chosen pattern in the item viewer. onCreate opens the database and loads part 1. Each
 * tab click is mapped to an index from 0 to 4, the tab backgrounds are swapped, and the list for
 * part index+1 is reloaded. loadPart rebuilds the shared items list and its adapter and records
 * currentPart, which the row click handler reads to decide whether the viewer hides its media
 * player. The database handle is held from onCreate until onDestroy closes it.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EngPattern extends Activity {
	private Activity activity = this;
	/**
	 * Tab button ids in tab order; position i corresponds to database part i+1, so the third tab
	 * (index 2) loads rows with part=3.
	 */
	int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
	int currentTab = 0;
	private SQLiteDatabase database = null;
	private final String tableName = "patterns";
	private final boolean[] partFlags = { false, false, false, true, false };
	private final boolean[] mediaShown = { true, true, true, false, false };	// Whether each part shows the media player

	/**
	 * Part number, counted from 1, of the list currently shown; it is set only after a successful
	 * load and is 0 before any load.
	 */
	private int currentPart = 0;
	/**
	 * Rows of the current part, each holding key, kor and eng; the same list is given to the
	 * adapter and, as an extra, to the item viewer.
	 */
	private ArrayList<HashMap<String, String>> items = null;
	private ListView listView = null;

	// Initialization & Event Handlers

	private void initListView() {
		listView = (ListView) findViewById(R.id.listItem);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View vw, int index,
					long id) {
				// List rows are the maps built in loadPart, so the cast matches what the adapter
				// returns from getItem.
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) listView
						.getItemAtPosition(index);
				Intent intent = new Intent(activity, EngItemView.class);
				intent.putExtra("title", "Patterns");
				intent.putExtra("ukey", "pattern");
				intent.putExtra("key", map.get("key"));
				intent.putExtra("pos", index);
				// mediaShown is indexed by part minus one; for parts 4 and 5 the flag is false, so
				// the viewer is told to hide its media.
				if (!mediaShown[currentPart - 1])
					intent.putExtra("mediaHide", true);
				// The whole list and the clicked position are sent together, so the viewer knows
				// where the chosen row sits among its neighbours.
				intent.putExtra("list", items);

				// Stores this activity in the shared AppUtil field before the viewer is started.
				AppUtil.searchActivity = activity;
				startActivity(intent);
			}
		});
	}

	// Activity Life Cycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eng_pattern);

		AppUtil.keepScreenOn(activity);
		initListView();

		// If the database cannot be opened, a toast is shown and loading stops, which leaves the
		// list without an adapter.
		try {
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}
		loadPart(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The field is set to null after closing, so a later check sees that no database is held.
		if (database != null) {
			database.close();
			database = null;
		}
		System.gc();
	}
	
	// Private Class Adapter
	private class PatternAdapter extends BaseAdapter {

		LayoutInflater inflater;
		ArrayList<HashMap<String, String>> items;
		Context context;
		public PatternAdapter( ArrayList<HashMap<String, String>> m, Context c ) {
			inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = m;
			context = c;
		}

		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get( position );
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			convertView = inflater.inflate(R.layout.listview_eng_item, parent, false);
			TextView[] tv = new TextView[2];
			tv[0] = (TextView) convertView.findViewById( R.id.text01);
			tv[1] = (TextView) convertView.findViewById( R.id.text02);

			@SuppressWarnings("unchecked")
			HashMap<String,String> map = (HashMap<String,String>)getItem( position);

			// Row text comes from the map keys kor and eng, which loadPart fills from the matching
			// columns.
			tv[0].setText( map.get("kor"));
			// An empty English text hides the second line.
			if ( ! map.get("eng").equals("")) {
				tv[1].setText( map.get("eng"));
			}
			else {
				tv[1].setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	// Interface
	public void mOnClick(View view) {
		// Shared menu buttons are handled by AppUtil first; only clicks it does not handle fall
		// through to tab selection.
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
			case R.id.tab4:
				i = 3;
				break;
			case R.id.tab5:
				i = 4;
				break;

			default:
				return;
		}
		selectTab(i);
	}
	private void selectTab( int number) {
		// Clicking the tab that is already active changes nothing and does not reload.
		if ( number == currentTab) return;

		// The old tab's button is fetched before currentTab changes, so its background can be
		// switched off.
		Button button = (Button) findViewById(tabIds[currentTab]);
		((Button) findViewById(tabIds[number])).setBackgroundResource(R.drawable.menutab_on);
		button.setBackgroundResource(R.drawable.menutab_off);
		currentTab = number;

		loadPart(number + 1);
	}
	private void loadPart( int part) {
		try {
			items = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> map;
			// part is an int, so the WHERE clause built by concatenation only ever holds digits;
			// rows come back in no order.
			Cursor c = database.rawQuery(
					"SELECT key,kor,eng"
					+" FROM " + tableName
					+" WHERE part=" + String.valueOf(part)
					+" ORDER BY no"
					, null);

			while ( c.moveToNext()) {
				map = new HashMap<String,String>();
				map.put( "key", c.getString(0));
				map.put( "kor", c.getString(1));
				map.put( "eng", c.getString(2));
				items.add( map);
			}
			c.close();

			PatternAdapter adapter = new PatternAdapter(items, this);
			listView.setAdapter( adapter);
			currentPart = part;
		} catch (Exception e) {
			AppUtil.logMessage("loadList ERROR");
		}
		System.gc();
	}
}
