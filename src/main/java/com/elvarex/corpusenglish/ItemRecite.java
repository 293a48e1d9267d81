/*
 * Shows recitation sentences grouped into pages chosen from a spinner, each row pairing key and
 * English text with its Korean line, and streams audio through Mp3StreamPlayer. onCreate opens the
 * database, builds pageEntries and the spinner labels from the page and page_sub columns, then
 * loads the first page. Prev/next and the spinner all go through goToPosition and loadPage, which
 * use 1-based positions, so the spinner slot is position - 1. A row click plays that single
 * sentence by idx.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemRecite
		extends Activity
{
	private Activity				hostActivity		= this;
	private final String			tableName			= "recite";
	/**
	 * 1-based spinner position of the loaded page.
	 */
	private int						currentPosition		= 0;
	/**
	 * Page key of the current entry, joined with the language flag to form the player's parameter.
	 */
	private String					currentPageKey		= "";

	private Spinner					categorySpinner		= null;
	private ListView				listView			= null;
	private ImageButton				prevButton			= null;
	private ImageButton				nextButton			= null;

	private SQLiteDatabase			database			= null;
	private Mp3StreamPlayer			mp3Player			= null;
	private CallStateWatcher		callWatcher			= null;

	private ImageButton				playButton			= null;
	private ImageButton				pauseButton			= null;
	private ImageButton				stopButton			= null;
	private Button					langButton			= null;
	private Button					loopButton			= null;
	private Button					autoNextButton		= null;

	private boolean					showKorean			= false;
	/**
	 * One entry per spinner slot, in the same order: page number, sub number and page key.
	 */
	private ArrayList<String[]>		pageEntries			= new ArrayList<String[]>();

	/**
	 * On message code 2 with a next page available, marks playback as pending and clicks next,
	 * which reaches goToPosition with fireSpinner true.
	 */
	private Handler					autoNextHandler		= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																if (msg.what == 2 && nextButton.isEnabled())
																{
																	mp3Player.pendingPlay = true;
																	nextButton.performClick();
																}
															}
														};

	private void initViews()
	{
		categorySpinner = (Spinner) findViewById(R.id.spinCate);
		listView = (ListView) findViewById(R.id.listItem);
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		pauseButton = (ImageButton) findViewById(R.id.btnPause);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		langButton = (Button) findViewById(R.id.btnLang);
		loopButton = (Button) findViewById(R.id.btnLoop);
		autoNextButton = (Button) findViewById(R.id.btnAutoNext);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(position);
				String idx = map.get("idx");
				AppUtil.logMessage("PLAY item sound : " + idx);
				// Plays one sentence by its idx instead of the page's audio.
				mp3Player.playQuery("param1=" + idx);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToPosition(currentPosition - 1, true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToPosition(currentPosition + 1, true);
			}
		});
	}

	/**
	 * Position 1 disables prev and the last spinner position disables next.
	 */
	private void updateNavButtons(int position)
	{
		boolean prevOk = true, nextOk = true;
		if (position == 1)
			prevOk = false;
		else if (position == categorySpinner.getCount())
			nextOk = false;
		prevButton.setEnabled(prevOk);
		nextButton.setEnabled(nextOk);
	}

	/**
	 * With fireSpinner true, setSelection normally makes the spinner listener call back with
	 * false, and only that call consumes pendingPlay and starts playback. Direct spinner picks
	 * arrive with false.
	 */
	private void goToPosition(int position, boolean fireSpinner)
	{
		if (fireSpinner)
			categorySpinner.setSelection(position - 1);
		loadPage(position);
		if (fireSpinner == false && mp3Player.consumePending())
		{
			// The 250 ms delay comes after loadPage has already set the player's parameters for
			// the new page.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					playButton.performClick();
				}
			}, 250);
		}
	}

	/**
	 * Page key "03" with showKorean false gives "03:0".
	 */
	private String buildPageKey()
	{
		return String.format("%s:%d", currentPageKey, showKorean ? 1 : 0);
	}

	/**
	 * Position 2 reads pageEntries index 1. Player parameters are set before the query, so audio
	 * follows the page even if the query fails. Each row's English field joins key and eng on two
	 * lines.
	 */
	private void loadPage(int position)
	{
		currentPosition = position;
		String[] meta = pageEntries.get(position - 1);
		currentPageKey = meta[2];
		updateNavButtons(position);
		mp3Player.setParams(buildPageKey(), "1");

		try
		{
			ArrayList<HashMap<String, String>> searchList = new ArrayList<HashMap<String, String>>();

			String query = "SELECT idx,key,eng,kor FROM recite WHERE [page]=" + meta[0] + " AND [page_sub]=" + meta[1] + " ORDER BY idx";
			Cursor c = database.rawQuery(query, null);
			while (c.moveToNext())
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("idx", c.getString(0));
				map.put("eng", c.getString(1) + "\n" + c.getString(2));
				map.put("kor", c.getString(3));
				searchList.add(map);
			}
			c.close();

			String[] from = { "eng", "kor" };
			int[] to = { android.R.id.text1, android.R.id.text2 };
			SimpleAdapter listAdapter = new SimpleAdapter(hostActivity, searchList, R.layout.listview_2, from, to);
			listView.setAdapter(listAdapter);
			listView.scrollTo(0, 0);
		}
		catch (Exception e)
		{
			AppUtil.logMessage("load contents error : " + e.getMessage());
		}
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtil.logMessage("ItemRecite::onCreate");
		setContentView(R.layout.itemrecite);
		AppUtil.keepScreenOn(hostActivity);

		// create or open db
		try
		{
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}
		catch (SQLiteException e)
		{
			AppUtil.showToastResource(hostActivity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			return;
		}
		initViews();
		// create sound objects
		mp3Player = new Mp3StreamPlayer(true, "recite2", hostActivity, playButton, pauseButton, stopButton, loopButton, autoNextButton, langButton, null, autoNextHandler);
		mp3Player.koreanMode = true;
		callWatcher = new CallStateWatcher(hostActivity, mp3Player);

		// init category spinner from database
		{
			ArrayList<CharSequence> cates = new ArrayList<CharSequence>();
			ArrayAdapter<CharSequence> cateAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_1, cates);

			String[] displayCates = getResources().getStringArray(R.array.biblestory_cate);
			int mainPage;

			try
			{
				Cursor c = database.rawQuery("SELECT DISTINCT([page]) FROM " + tableName + " ORDER BY [page]", null);
				int cateIndex = 0;
				while (c.moveToNext())
				{
					mainPage = c.getInt(0);
					String pageLabel = String.valueOf(mainPage);
					Cursor subCount = database.rawQuery("SELECT MAX([page_sub]) FROM " + tableName + " WHERE [page]=" + pageLabel, null);
					subCount.moveToNext();
					int subMax = subCount.getInt(0);
					subCount.close();
					// A page with one sub gets a single entry keyed by its number padded to two
					// digits (page 3 gives "03"). A page with several subs gets one entry per
					// distinct page_key in sub order, labelled " - [1]", " - [2]" and so on.
					if (subMax == 1)
					{
						cates.add(displayCates[cateIndex]);
						pageEntries.add(new String[] { pageLabel, String.valueOf(1), String.format("%02d", mainPage) });
					}
					else
					{
						Cursor keyCursor = database.rawQuery("SELECT DISTINCT([page_key]) FROM " + tableName + " WHERE [page]=" + pageLabel + " ORDER BY [page_sub]", null);
						int sub = 1;
						while (keyCursor.moveToNext())
						{
							cates.add(displayCates[cateIndex] + String.format(" - [%d]", sub));
							pageEntries.add(new String[] { pageLabel, String.valueOf(sub), keyCursor.getString(0) });
							sub++;
						}
						keyCursor.close();
					}
					cateIndex++;
				} // while (c.moveToNext())
				c.close();
				cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categorySpinner.setAdapter(cateAdapter);
				categorySpinner.setPrompt("선택");
				categorySpinner.setSelection(0);
			}
			catch (Exception e)
			{
				AppUtil.logMessage("category load error : " + e.getMessage());
			}
		}

		// The listener is attached after the adapter and initial selection are set.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
			{
				goToPosition(selectedItemPosition + 1, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		AppUtil.logMessage("Initializing OK");
		// Loads the first page directly so the list and player are filled on entry.
		goToPosition(1, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The player exists only if the database opened; the watcher is unbound before the player
		// is released.
		if (mp3Player != null)
		{
			callWatcher.unbind();
			mp3Player.release();
			mp3Player = null;
		}
		if (database != null)
		{
			database.close();
			database = null;
		}
		System.gc();
	}
}
