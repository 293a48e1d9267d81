/*
 * Shows a searchable list of praise songs from the local SQLite database and, when a row is
 * picked, switches to an item view with the lyrics text, an optional downloaded lyrics image and
 * an mp3 player. onCreate opens the database, binds views and listeners, builds the player and
 * call watcher, then fills the list through search(""). Row clicks and prev/next go through
 * selectItem, which loads lyrics, swaps layouts and hands playback to playItem. Auto-advance runs
 * from the player's message to a simulated next click, with pendingPlay carrying the intent to
 * keep playing.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ItemPraise
		extends Activity
{
	private Activity				hostActivity	= this;
	private ProgressDialog			progressDialog	= null;
	private SQLiteDatabase			database		= null;

	/**
	 * True while the list holds every row rather than search results; search sets it before
	 * querying.
	 */
	private boolean					showingAll		= false;
	private String					searchKeyword	= "";
	/**
	 * True while the list layout is shown; selectItem, showList and onBackPressed read it to
	 * decide how to switch views.
	 */
	private boolean					listVisible		= true;
	private LinearLayout			layoutList		= null;
	private LinearLayout			layoutItem		= null;
	/**
	 * Song number (the idx column) of the selected row; it drives the lyrics query, the player
	 * parameter and the cached image file name.
	 */
	private int						currentIndex	= 0;
	/**
	 * Adapter position of the selected row, -1 until one is picked; prev/next move it by exactly
	 * one.
	 */
	private int						currentPosition	= -1;
	/**
	 * True while the lyrics image is shown in place of the text.
	 */
	private boolean					showingLyric	= false;

	private EditText				keywordEdit		= null;
	private ImageButton				okButton		= null;
	private Button					cancelButton	= null;
	private ListView				listView		= null;

	private Button					listButton		= null;
	private ImageButton				prevButton		= null;
	private ImageButton				nextButton		= null;
	private Button					modeButton		= null;
	private TextView				lyricText		= null;
	private ScrollView				lyricScroll		= null;
	private MyImageView				lyricImage		= null;
	private ImageButton				playButton		= null;
	private ImageButton				pauseButton		= null;
	private ImageButton				stopButton		= null;
	private SeekBar					mediaSeekBar	= null;
	private Button					loopButton		= null;
	private Button					autoNextButton	= null;

	private Mp3StreamPlayer			mp3Player;
	private CallStateWatcher		callWatcher;

	/**
	 * Runs on the main thread once an image file exists. It reads currentIndex when the message is
	 * handled, not when it was sent, and pads it to three digits for the file name (index 7 gives
	 * 007.jpg) before switching to image mode.
	 */
	private Handler					imageHandler	= new Handler()
													{
														@Override
														public void handleMessage(Message msg)
														{
															dismissProgress();
															String path = "/data/data/com.elvarex.corpusenglish/lyrics/" + String.format("%03d", currentIndex) + ".jpg";
															Bitmap bm = BitmapFactory.decodeFile(path);
															lyricImage.setImageBitmap(bm);
															lyricImage.showBitmap();
															setLyricMode(true);
														}
													};
	/**
	 * Skips forward one row, but only when a next row exists; selectItem clears its queued
	 * messages so a stale skip cannot fire after a manual pick.
	 */
	private Handler					nextHandler		= new Handler()
													{
														@Override
														public void handleMessage(Message msg)
														{
															if (nextButton.isEnabled())
															{
																nextButton.performClick();
															}
														}
													};
	/**
	 * On message code 2 from the player, and only when a next row exists, sets pendingPlay so the
	 * next song starts by itself, then clicks next.
	 */
	private Handler					autoNextHandler	= new Handler()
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
		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		layoutItem = (LinearLayout) findViewById(R.id.layoutItem);

		keywordEdit = (EditText) findViewById(R.id.edtKeyword);
		okButton = (ImageButton) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		listView = (ListView) findViewById(R.id.listItem);

		listButton = (Button) findViewById(R.id.btnList);
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		modeButton = (Button) findViewById(R.id.btnMode);
		lyricText = (TextView) findViewById(R.id.txt01);
		lyricScroll = (ScrollView) findViewById(R.id.scroll1);
		lyricImage = (MyImageView) findViewById(R.id.imgItem);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		pauseButton = (ImageButton) findViewById(R.id.btnPause);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		mediaSeekBar = (SeekBar) findViewById(R.id.sbMedia);
		loopButton = (Button) findViewById(R.id.btnLoop);
		autoNextButton = (Button) findViewById(R.id.btnAutoNext);

		modeButton.setVisibility(AppUtil.isLoaded ? View.VISIBLE : View.GONE);

		keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The search key reuses the OK button handler so the empty-keyword check is
				// shared; returning false keeps default editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
					okButton.performClick();
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectItem(position);
			}
		});
	}

	/**
	 * Picking the row already shown in the item view does nothing, while picking it from the list
	 * reloads it. Prev is disabled at position 0 and next at the last row: with 10 rows, position
	 * 9 gives 9 + 1 == 10, so next turns off. From the list the layouts swap; otherwise the
	 * previous song is stopped first, since backToList already stops it on the list path.
	 */
	private void selectItem(int position)
	{
		nextHandler.removeMessages(0);
		if (listVisible == false && currentPosition == position)
			return;

		currentPosition = position;
		setNavEnabled(position != 0, position + 1 != listView.getCount());

		HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(position);
		currentIndex = Integer.valueOf(map.get("index"));
		loadLyric(currentIndex);
		if (listVisible)
			showList(false);
		else if (mp3Player.isPlaying())
			mp3Player.stop();
		// An mp3 column value of "1" marks that the song has audio.
		playItem(map.get("mp3").equals("1"), true);
	}

	private void showList(boolean showFlag)
	{
		listVisible = showFlag;
		layoutList.setVisibility(showFlag ? View.VISIBLE : View.GONE);
		layoutItem.setVisibility(showFlag ? View.GONE : View.VISIBLE);
		if (showFlag == false)
			lyricImage.showBitmap();
	}

	private void setNavEnabled(boolean prevEnabled, boolean nextEnabled)
	{
		prevButton.setEnabled(prevEnabled);
		nextButton.setEnabled(nextEnabled);
	}

	/**
	 * searchKeyword is reset to "" whenever showingAll is set, so this is only true for an empty
	 * keyword while the full list is shown. Cancel on the full list then shows a toast instead of
	 * reloading, while a repeated non-empty search still runs again.
	 */
	private boolean isSameSearch(String keyword)
	{
		return showingAll && keyword.equalsIgnoreCase(searchKeyword);
	}

	private void bindListeners()
	{
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty keyword after trimming is rejected here because listing every row is
				// the cancel button's job.
				String keyword = keywordEdit.getText().toString().trim();
				if (keyword.equalsIgnoreCase(""))
				{
					AppUtil.showToastText(hostActivity, getString(R.string.msg_search_empty_kwd));
					AppUtil.showKeyboard(hostActivity, keywordEdit);
				}
				else
				{
					try
					{
						AppUtil.hideKeyboard(hostActivity, keywordEdit);
						search(keyword);
					}
					catch (Exception e)
					{
					}
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty keyword makes search reload the full list and hide this button.
				search("");
			}
		});
		listButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backToList();
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectItem(currentPosition - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectItem(currentPosition + 1);
			}
		});
		modeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Going back to text is immediate; going to the image first fetches or reuses the
				// file, and imageHandler switches mode only once the file is there.
				if (showingLyric)
					setLyricMode(false);
				else
				{
					// download lyrics images
					downloadImage(currentIndex);
				}
			}
		});
	}

	/**
	 * Reads one song's lyrics by idx into the text view and scrolls it to the top, then always
	 * resets to text mode so an image from the previous song is hidden. A missing row shows a
	 * toast. A query error shows a different toast and skips the mode reset.
	 */
	private void loadLyric(int index)
	{
		try
		{
			String query = "SELECT lyrics FROM praise WHERE idx=" + String.valueOf(index) + " LIMIT 1";
			Cursor c = database.rawQuery(query, null);
			if (c.getCount() == 0)
			{
				AppUtil.showToastText(hostActivity, "가사를 찾을 수 없습니다.");
			}
			else
			{
				c.moveToFirst();
				lyricText.setText("");
				lyricText.setText(c.getString(0));
				lyricScroll.scrollTo(1, 1);
			}
			c.close();
			setLyricMode(false);
		}
		catch (Exception e)
		{
			AppUtil.showToastText(hostActivity, "해당 가사 파일을 찾을 수 없습니다.\n문제가 지속될 경우 다시 설치하세요.");
		}
	}

	/**
	 * Rebuilds the adapter from the praise table. An empty keyword lists every row; otherwise a
	 * LIKE match runs on idx when the keyword is all digits, else on the lyrics text. When no row
	 * matches, the current list stays on screen with a toast, though showingAll and searchKeyword
	 * have already been updated.
	 */
	private void search(String keyword)
	{
		if (isSameSearch(keyword))
		{
			AppUtil.showToastText(hostActivity, "이미 검색 결과가 출력되어있습니다.");
			return;
		}
		ArrayList<HashMap<String, String>> searchList = new ArrayList<HashMap<String, String>>();
		// Only the number (with its display suffix) and the title are bound; the raw index and mp3
		// flag travel in the same map for selectItem.
		String[] from = { "idx", "title" };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		SimpleAdapter listAdapter = new SimpleAdapter(hostActivity, searchList, R.layout.listview_praise, from, to);

		String query;
		String[] queryArgs = null;

		showingAll = keyword.equals("");

		if (showingAll)
		{
			searchKeyword = "";
			query = "SELECT idx,title,mp3 FROM praise ORDER BY idx";
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			searchKeyword = keyword;
			String where = "lyrics";
			// A digit search is a substring match on idx, so "12" matches 12, 112 and 120.
			if (AppUtil.isAllDigits(keyword))
				where = "idx";
			// Backslash is escaped first so the escapes added for _ and % are not doubled; "50%"
			// becomes the pattern %50\%% and matches only a literal percent sign.
			keyword = keyword.replace("\\", "\\\\");
			keyword = keyword.replace("_", "\\_");
			keyword = keyword.replace("%", "\\%");
			query = "SELECT idx,title,mp3 FROM praise";
			query += " WHERE " + where + " LIKE ? ESCAPE '\\' ORDER BY idx";
			queryArgs = new String[] { "%" + keyword + "%" };
			cancelButton.setVisibility(View.VISIBLE);
		}

		Cursor c = database.rawQuery(query, queryArgs);
		Log.d("ori", "Praise List ITEM COUNT : " + String.format("%d", c.getCount()));
		if (c.getCount() == 0)
		{
			AppUtil.showToastText(hostActivity, getString(R.string.msg_search_empty));
			c.close();
			return;
		}
		else
		{
			// Rows are appended to the list the adapter already wraps, so setting the adapter
			// afterwards shows them all.
			while (c.moveToNext())
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("idx", c.getString(0) + "장");
				map.put("title", c.getString(1));
				map.put("index", c.getString(0));
				map.put("mp3", c.getString(2));
				searchList.add(map);
			}
		}
		c.close();
		listView.setAdapter(listAdapter);
		System.gc();
	}

	/**
	 * True shows the image and hides the text scroll; the button label flips to match.
	 */
	private void setLyricMode(boolean lyricMode)
	{
		showingLyric = lyricMode;
		modeButton.setText(lyricMode ? R.string.btn_lyric : R.string.btn_music);
		lyricScroll.setVisibility(lyricMode ? View.GONE : View.VISIBLE);
		lyricImage.setVisibility(lyricMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Resets the seek bar and player controls, with the first enabled flag following hasAudio, and
	 * points the player at currentIndex in decimal. When pendingPlay is set, a song with audio
	 * starts by clicking play, and a song without audio queues a next click after 100 ms so
	 * auto-advance skips it.
	 */
	private void playItem(boolean hasAudio, boolean autoPlaying)
	{
		mp3Player.setButtonsEnabled(hasAudio, false, false);
		mediaSeekBar.setEnabled(false);
		mediaSeekBar.setProgress(0);

		if (hasAudio)
		{
			mp3Player.setParam(String.format("%d", currentIndex));
		}
		if (autoPlaying)
		{
			if (mp3Player.pendingPlay)
			{
				if (hasAudio)
				{
					AppUtil.logMessage("btnPlay.performClick()");
					playButton.performClick();
				}
				else
				{
					nextHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	}

	/**
	 * Creates at most one dialog; dismissProgress clears the field so the next call shows a fresh
	 * one.
	 */
	private void showProgress()
	{
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(hostActivity, getString(R.string.app_name), getString(R.string.msg_waiting));
	}

	/**
	 * A cached image for the index is shown after 100 ms without any network use. Otherwise a
	 * daemon thread POSTs the key and index with 5 s timeouts, streams the reply into the cache
	 * file and posts to imageHandler. Any exception closes the streams, shows an error toast on
	 * the UI thread and deletes the partial file, so a later attempt downloads again.
	 */
	private void downloadImage(final int index)
	{
		final String path = "/data/data/com.elvarex.corpusenglish/lyrics/" + String.format("%03d", index) + ".jpg";
		if (new File(path).exists())
		{
			Message msg = imageHandler.obtainMessage();
			imageHandler.sendMessageDelayed(msg, 100);
			return;
		}
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[4096];
				InputStream is = null;
				FileOutputStream fos = null;
				try
				{
					int bytes;
					File dir = new File("/data/data/com.elvarex.corpusenglish/lyrics/");
					if (dir.exists() == false)
						dir.mkdirs();
					File f = new File(path);
					if (f.exists())
						f.delete();
					AppUtil.logMessage("New Lyric Download : " + path);

					URL url = new URL("http://lyrics-server.example/mobile/corpusj/get.php");
					HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setReadTimeout(5000);
					httpConn.setConnectTimeout(5000);
					httpConn.setRequestMethod("POST");
					httpConn.setDoOutput(true);

					String strParams = "key=praiseimg" + "&param1=" + String.valueOf(index);
					OutputStream os = httpConn.getOutputStream();
					os.write(strParams.getBytes("UTF-8"));
					os.flush();
					os.close();

					is = httpConn.getInputStream();
					fos = new FileOutputStream(f);
					// read returns -1 only at end of stream, so the loop stops there and a 0-byte
					// read writes nothing.
					while ((bytes = is.read(buffer)) >= 0)
						fos.write(buffer, 0, bytes);
					fos.close();
					is.close();

					dismissProgress();
					Message msg = imageHandler.obtainMessage();
					imageHandler.sendMessageDelayed(msg, 100);
				}
				catch (Exception e)
				{
					AppUtil.closeQuietly(is, fos);
					dismissProgress();
					hostActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							AppUtil.showToastResource(hostActivity, R.string.msg_error);
						}
					});
					File f = new File(path);
					if (f.exists())
						f.delete();
				}
			}
		});
		// The dialog is shown on the UI thread before the worker starts, so the worker's
		// dismissProgress always has a dialog to close.
		showProgress();
		thread.setDaemon(true);
		thread.start();
	}

	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Stopping here is why selectItem needs no stop when coming from the list.
	 */
	private void backToList()
	{
		if (mp3Player.isPlaying())
			mp3Player.stop();
		showList(true);
	}

	/**
	 * Back from the item view returns to the list instead of closing the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (listVisible == false)
			backToList();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itempraise);
		AppUtil.keepScreenOn(hostActivity);
		try
		{
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}
		catch (SQLiteException e)
		{
			AppUtil.showToastResource(hostActivity, R.string.err_database_open);
			AppUtil.logMessage(e.getMessage());
			// On failure the views and player are never created. onDestroy checks
			// mp3Player for null because of this.
			return;
		}

		// Views must be bound before the player is built, because it takes the buttons and seek
		// bar. search("") comes last and runs on first entry because showingAll starts false.
		initViews();
		bindListeners();

		mp3Player = new Mp3StreamPlayer(true, "praise", hostActivity, playButton, pauseButton, stopButton, loopButton, autoNextButton, null, mediaSeekBar, autoNextHandler);
		callWatcher = new CallStateWatcher(hostActivity, mp3Player);

		showList(true);
		search("");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (database != null)
		{
			database.close();
			database = null;
		}
		// The player and call watcher exist only if the database opened, so both are checked
		// through mp3Player.
		if (mp3Player != null)
		{
			callWatcher.unbind();
			mp3Player.release();
		}
		System.gc();
	}
}
