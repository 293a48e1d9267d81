/*
 * Shows a flat list of item titles from the toeicjr table and, on a tap, fetches that item's HTML
 * from the text server on a worker thread, then shows it in a web view with audio controls. Items
 * are numbered from 1: list position p is item p + 1, and the same number goes to the server and
 * to the player. viewMode 1 is the list and 2 is the page; loadHandler switches to the page when a
 * fetch completes, and notifyHandler turns the player's auto-next notices into new fetches.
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

public class ItemToeicJr extends Activity {
	private Activity activity = this;

	private ViewGroup listFrame;
	private ViewGroup viewFrame;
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

	private WebSwipeHandler navigator;

	private String tableName = "toeicjr";
	/**
	 * 1-based number of the item on screen; 0 until the first fetch.
	 */
	private int itemIndex = 0;

	private int viewMode = 1;
	private SQLiteDatabase database = null;

	private Mp3StreamPlayer mp3Player = null;
	private MediaStreamController webPlayer = null;
	private CallStateWatcher callWatcher = null;
	private ProgressDialog progressDialog = null;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions are 0-based and item numbers 1-based.
			fetchItemAsync(position + 1);
		}
	};

	private View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// updateNavButtons disables these buttons at either end of the list.
			fetchItemAsync(itemIndex - 1);
		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			fetchItemAsync(itemIndex + 1);
		}
	};

	/**
	 * Main-thread side of fetchItemAsync: shows the fetched page, stores its item number and hands
	 * that number to the player; a pending auto-next request plays it 250 ms later through the
	 * play button.
	 */
	private final Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) return; // the screen closed while the item was fetched
			dismissProgress();
			Bundle b = msg.getData();
			setViewMode(2);
			itemIndex = b.getInt("item");
			webView.loadDataWithBaseURL("", b.getString("result"), "text/html", "UTF-8", null);
			webView.scrollTo(0, 0);
			AppUtil.logMessage("loadItem Result : " + String.valueOf(itemIndex));
			updateNavButtons();
			if (mp3Player != null) {
				mp3Player.setParam(String.valueOf(itemIndex));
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
			else {
				webPlayer.connectTo(String.valueOf(itemIndex));
				if (webPlayer.consumePending()) {
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							playButton.performClick();
						}
					};
					handler.postDelayed(r, 250);
				}
			}
			System.gc();
		}
	};

	/**
	 * what 2 is the player's auto-next request, and arg1 chooses between wrapping and stopping at
	 * the end.
	 */
	private Handler notifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					break;
				case 2:
					AppUtil.logMessage("mp3 AUTO NEXT");
					// arg1 1: advance, wrapping to the first item; 2: advance unless at the last item
					if (mp3Player != null) {
						// Marking play as pending before the fetch lets loadHandler start playback
						// when the page arrives.
						mp3Player.pendingPlay = true;
						if (msg.arg1 == 1) {
							// Wrapping restarts at item 1, the first list entry.
							fetchItemAsync(isLastItem() ? 1 : itemIndex + 1);
						}
						else if (msg.arg1 == 2 && (!isLastItem())) {
							fetchItemAsync(itemIndex + 1);
						}
					}
					else {
						webPlayer.pendingPlay = true;
						if (msg.arg1 == 1) {
							fetchItemAsync(isLastItem() ? 1 : itemIndex + 1);
						}
						else if (msg.arg1 == 2 && (!isLastItem())) {
							fetchItemAsync(itemIndex + 1);
						}
					}
					break;
				default:
					AppUtil.logMessage("MP3Core Notify EXCEPTION WHAT : " + String.valueOf(msg.what));
					break;
			}
		}
	};

	private void showProgress() {
		if (progressDialog == null) progressDialog = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.msg_waiting));
	}

	public void mOnClick(View v) {
		AppUtil.handleMenuClick(activity, v);
	}

	/**
	 * Mode 1 shows the list frame and mode 2 the page frame; an unchanged mode does nothing.
	 */
	private void setViewMode(int newMode) {
		if (viewMode == newMode) return;
		switch (newMode) {
			case 1:
				listFrame.setVisibility(View.VISIBLE);
				viewFrame.setVisibility(View.GONE);
				break;
			case 2:
				listFrame.setVisibility(View.GONE);
				viewFrame.setVisibility(View.VISIBLE);
				break;
		}
		viewMode = newMode;
	}

	private void dismissProgress() {
		if (progressDialog != null)  {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Sends the item number; any exception leaves the page text as "ERROR". showProgress runs on
	 * the calling thread before the worker starts, and loadHandler dismisses it.
	 */
	private void fetchItemAsync(final int number) {
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				String result = "ERROR";
				try {
					result = AppUtil.postFormLines("http://textserver.example/mobile/corpusj/get.php", String.format("key=toeicjr&param1=%d", number));
				}
				catch (Exception e) {}
				Message m = loadHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("item", number);
				b.putString("result", result);
				m.setData(b);
				loadHandler.sendMessage(m);
			}
		});
		showProgress();
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Rows follow idx order, and row p is requested as item p + 1; on failure the error is logged
	 * and no adapter is set.
	 */
	private void loadItemList() {
		try {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.listview_1_white2);
			String sql = "SELECT title FROM " + tableName + " ORDER BY idx";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				adapter.add(cursor.getString(0));
			}
			cursor.close();
			listView.setAdapter(adapter);
		}
		catch (Exception e) {
			AppUtil.logMessage("loadUnitList Exception ; " + e.getMessage());
		}
		System.gc();
	}

	private void updateNavButtons () {
		// Item 1 is the first, so previous needs an index above 1.
		prevButton.setEnabled(itemIndex > 1);
		nextButton.setEnabled(!isLastItem());
	}

	private boolean isLastItem() {
		// The last item number equals the row count; for example, 30 rows make item 30 the last.
		return (itemIndex >= listView.getCount());
	}

	@Override
	public void onBackPressed() {
		// Back from a page stops audio and returns to the list; from the list it leaves the
		// activity.
		if (viewMode == 2) {
			if (webPlayer != null) {
				webPlayer.stop();
			}
			else {
				if (mp3Player.isPlaying()) mp3Player.stop();
			}
			setViewMode(1);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_toeicjr);
		AppUtil.keepScreenOn(activity);
		// On failure the method returns before the views and the player exist.
		try {
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (SQLiteException e) {
			AppUtil.showToastResource(activity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}
		listFrame = (ViewGroup) findViewById(R.id.list_frame);
		viewFrame = (ViewGroup) findViewById(R.id.view_frame);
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

		listView.setOnItemClickListener(itemClickListener);
		prevButton.setOnClickListener(prevClickListener);
		nextButton.setOnClickListener(nextClickListener);

		AppUtil.configureWebView(webView);
		navigator = new WebSwipeHandler(webView, prevButton, nextButton);

		// Nougat or newer gets the WebView-based controller and older versions the MP3 player; the
		// handlers branch on which one exists.
		if (AppUtil.isNougatOrNewer()) {
			webPlayer = new MediaStreamController (
					false, (WebView) findViewById(R.id.webmp3), "toeicjrsound", activity,
					playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton,
					null, notifyHandler);
			callWatcher = new CallStateWatcher(activity, webPlayer);
		}
		else {
			mp3Player = new Mp3StreamPlayer(
					false, "toeicjrsound", activity,
					playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton,
					null, notifyHandler);
			callWatcher = new CallStateWatcher(activity, mp3Player);
		}
		loadItemList();
		// viewMode already starts at 1, so this returns without touching the frames, and the
		// layout's initial visibility decides what shows first.
		setViewMode(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		if (database != null) {
			database.close();
			database = null;
		}
		if (callWatcher != null) callWatcher.unbind();
		// Releases whichever player onCreate created.
		if (mp3Player != null) {
			mp3Player.release();
		}
		else if (webPlayer != null) {
			webPlayer.release();
		}
		System.gc();
	}
}
