/*
 * Browses a text organised as numbered books and pages, which are chosen through three linked
 * spinners (type, category, page) or the previous/next buttons, and runs keyword searches. Every
 * request goes through loadResults: book 1 page 1 is read from a bundled asset, and anything else
 * is posted to a server on a background thread. parseResults fills the shared resultItems list,
 * and resultHandler then shows it on the main thread, records currentBook and currentPage, and
 * updates the player and navigation. spinnerListenersEnabled blocks spinner callbacks while the
 * buttons change selections in code, and only the handler turns it back on. Tapping an even row
 * speaks its text aloud.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ItemNiv extends Activity {

	/**
	 * Kept as a field so the anonymous listeners and handlers can pass the activity as a Context.
	 */
	private Activity activity = this;
	private ProgressDialog progressDialog = null;
	private Mp3StreamPlayer mp3Player = null;
	private CallStateWatcher callWatcher = null;
	/**
	 * Set by resultHandler, and stays 0 after a failed or empty load or after a search, so
	 * changePage's same-page check then never skips.
	 */
	private int currentBook = 0, currentPage = 0;
	/**
	 * When false, each spinner's onItemSelected ignores the change. The buttons clear it, and only
	 * resultHandler sets it again.
	 */
	private boolean spinnerListenersEnabled = true;
	private TextToSpeech tts;

	private void disableSpinnerListeners() {
		spinnerListenersEnabled = false;
	}

	/**
	 * Requires mp3Player to exist. Repeating the page already shown does nothing, and any playback
	 * is stopped before the new page loads.
	 */
	private void changePage(int no, int page) {
		if (currentBook == no && currentPage == page)
			return;
		currentBook = no;
		currentPage = page;
		if (mp3Player.isPlaying())
			mp3Player.stop();
		loadPage(currentBook, currentPage);
		System.gc();
	}

	/**
	 * Result is reported through resultHandler: what 1 for success and 0 for a network error, arg1
	 * and arg2 carrying no and page, and a bsearch flag in the bundle. The asset branch runs on
	 * the calling thread and always reports what 1.
	 */
	private void loadResults(final int no, final int page, final String keyword,
			final boolean bsearch) {
		if (no == 1 && page == 1) {
			// the first chapter ships with the app
			try {
				InputStream st = getAssets().open("html/niv1.txt");
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						st, "UTF-8"));
				// Lines are rejoined with a newline between each pair and none at the end, so the
				// split in parseResults gets back the original lines.
				String rec = bf.readLine();
				StringBuilder sb = new StringBuilder();
				while (rec != null) {
					sb.append(rec);
					rec = bf.readLine();
					if (rec != null)
						rec = "\n" + rec;
				}
				parseResults(sb.toString());
				bf.close();
				st.close();
			} catch (Exception e) {
				AppUtil.logMessage("find 1 : " + e.getMessage());
			}
			Bundle data = new Bundle();
			data.putBoolean("bsearch", bsearch);
			Message msg = resultHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = no;
			msg.arg2 = page;
			msg.setData(data);
			resultHandler.sendMessageDelayed(msg, 100);
		} else {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					// Any exception from the request or the parsing turns into what 0, which makes
					// the handler show the network-failure alert.
					boolean error = false;
					try {
						String result = AppUtil.postFormLines(
								"http://service.example/mobile/app/get.php",
								"key=nivfind&kwd=" + URLEncoder.encode(keyword, "UTF-8")
										+ String.format("&page=%d&no=%d",
												page, no));
						parseResults(result);
					} catch (Exception e) {
						error = true;
						AppUtil.logMessage("find::inet error ; "
								+ e.getMessage());
					}
					dismissProgress();
					Bundle data = new Bundle();
					data.putBoolean("bsearch", bsearch);
					Message msg = resultHandler.obtainMessage();
					msg.what = error ? 0 : 1;
					msg.arg1 = no;
					msg.arg2 = page;
					msg.setData(data);
					resultHandler.sendMessageDelayed(msg, 100);
				}
			});
			// The dialog is created here on the calling thread before the worker starts; both the
			// worker and the handler dismiss it.
			showProgress();
			th.setDaemon(true);
			th.start();
		}
	}

	/**
	 * Search results are not paged here: page and book are both sent as 0.
	 */
	private void search(String keyword) {
		// Book 0, page 0 marks a search. After a successful search, currentBook and currentPage
		// are 0, so any later page choice differs and reloads.
		loadResults(0, 0, keyword, true);
	}

	private ArrayAdapter<CharSequence> cateAdapter = null;
	private ArrayAdapter<String> pageAdapter = null;

	/**
	 * Building with bCreate true resets the selection to the first row.
	 */
	private void fillCateSpinner(boolean isNew) {
		buildCateSpinner(isNew, true);
	}

	private void fillPageSpinner(boolean isNew, int cate) {
		buildPageSpinner(isNew, cate, true);
	}

	/**
	 * isNew selects the row of pageCounts. With bCreate false, the caller sets the selection
	 * itself.
	 */
	private void buildPageSpinner(boolean isNew, int cate, boolean bCreate) {
		// Adds labels "1" through N, where N = pageCounts[row][cate]; for example old category 0
		// gives 50 entries, "1" to "50".
		pageAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_1);
		pageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < pageCounts[isNew ? 1 : 0][cate]; i++) {
			pageAdapter.add(Integer.toString(i + 1));
		}
		pageSpinner.setAdapter(pageAdapter);
		if (bCreate)
			pageSpinner.setSelection(0);
	}

	private void buildCateSpinner(boolean isNew, boolean bCreate) {
		// Looks up the array resource "niv_old" or "niv_new" by name when the code runs.
		int addr = getResources().getIdentifier(
				"niv_" + getTypeKey(isNew), "array", getPackageName());
		cateAdapter = ArrayAdapter.createFromResource(activity, addr,
				R.layout.spinner_1);
		cateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cateSpinner.setAdapter(cateAdapter);
		if (bCreate)
			cateSpinner.setSelection(0);
	}

	/**
	 * Turns a 1-based category number into a global book number by offsetting new categories past
	 * every entry of niv_old. Old category 3 stays 3, and new category 1 becomes 1 plus the length
	 * of niv_old.
	 */
	private int adjustIndexForType(boolean isNew, int cate) {
		return isNew ? cate + getResources().getStringArray(R.array.niv_old).length
				: cate;
	}
	private String getTypeKey(boolean isNew) {
		return isNew ? "new" : "old";
	}
	
	private void enableSpinnerListeners() {
		spinnerListenersEnabled = true;
	}

	private void loadPage(int no, int page) {
		loadResults(no, page, "", false);
	}

	/**
	 * Always replaces resultItems with a fresh list, so empty input gives an empty list. Only
	 * lines with a tab are kept: text before the first tab becomes "key" and the rest becomes
	 * "text", so "a\tb\tc" gives key "a" and text "b\tc".
	 */
	private void parseResults(String rawInput) {
		try {
			resultItems = new ArrayList<HashMap<String, String>>();
			String strs[] = rawInput.split("\n");
			for (int i = 0; i < strs.length; i++) {
				String tstr = strs[i];
				int pos = -1;
				if ((pos = tstr.indexOf('\t')) != -1) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("text", tstr.substring(pos + 1));
					item.put("key", tstr.substring(0, pos));
					resultItems.add(item);
				}
			}
		} catch (Exception e) {
			AppUtil.logMessage("makeList : " + e.getMessage());
		}
	}

	private void setNavEnabled(boolean p, boolean n) {
		prevButton.setEnabled(p);
		nextButton.setEnabled(n);
	}

	/**
	 * Row 0 has 39 entries and row 1 has 27, one page count per category. Index by [isNew ? 1 :
	 * 0][cate].
	 */
	private int pageCounts[][] = { { 50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25,
			29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3,
			9, 1, 4, 7, 3, 3, 3, 2, 14, 4 },
			{ 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13,
					5, 5, 3, 5, 1, 1, 1, 22 } };

	private Spinner typeSpinner = null, cateSpinner = null, pageSpinner = null;
	private EditText keywordInput = null;
	private ImageButton findButton = null;
	private ListView resultList = null;
	private ImageButton playButton = null, pauseButton = null, stopButton = null;
	private SeekBar mediaSeekBar = null;
	private ImageButton prevButton = null, nextButton = null;

	/**
	 * Written by parseResults, possibly on the worker thread, and read by resultHandler and the
	 * list adapter.
	 */
	private ArrayList<HashMap<String, String>> resultItems = null;

	/**
	 * Created while the activity is constructed, so handleMessage runs on the main thread, where
	 * touching views is allowed.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			// Only a shown page counts as loaded, so a failed or empty page can be asked for again.
			currentBook = currentPage = 0;
			if (msg.what == 0)
				AppUtil.showAlertResource(activity, R.string.msg_inet_fail);
			else {
				// An empty result leaves the previous list on screen, but currentBook and
				// currentPage stay 0.
				if (resultItems.isEmpty()) {
					AppUtil.showToastText(activity,
							getString(R.string.msg_search_empty));
				} else {
					SimpleAdapter resultAdapter = new SimpleAdapter(activity,
							resultItems, R.layout.listview_2, new String[] {
									"text", "key" }, new int[] {
									android.R.id.text1, android.R.id.text2 });
					resultList.setAdapter(resultAdapter);
					currentBook = msg.arg1;
					currentPage = msg.arg2;
					if (mp3Player.isPlaying())
						mp3Player.release();
					// Search results turn off playback and both navigation buttons. Pages enable
					// play and set the buttons from the book and page.
					if (msg.getData().getBoolean("bsearch")) {
						AppUtil.showToastText(activity,
								getString(R.string.msg_search_ok));
						updatePlayer(false);
						setNavEnabled(false, false);
					} else {
						updatePlayer(true);
						updateNavState();
					}
				}
			}
			// Re-enabled after every load, whatever the outcome, so selections the buttons made in
			// code do not fire the cascade first.
			enableSpinnerListeners();
			System.gc();
		};
	};

	private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		public void onInit(int i) {
			if (i == TextToSpeech.SUCCESS)
				tts.setLanguage(Locale.US);
		}
	};

	/**
	 * Passed to the player, which needs a Handler. Its messages are ignored.
	 */
	private Handler emptyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		};
	};

	private void bindViews() {
		typeSpinner = (Spinner) findViewById(R.id.spinType);
		cateSpinner = (Spinner) findViewById(R.id.spinCate);
		pageSpinner = (Spinner) findViewById(R.id.spinPage);
		keywordInput = (EditText) findViewById(R.id.edtKeyword);
		findButton = (ImageButton) findViewById(R.id.btnFind);
		resultList = (ListView) findViewById(R.id.listResult);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		pauseButton = (ImageButton) findViewById(R.id.btnPause);
		stopButton = (ImageButton) findViewById(R.id.btnStop);
		mediaSeekBar = (SeekBar) findViewById(R.id.sbMedia);
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		nextButton = (ImageButton) findViewById(R.id.btnNext);

		// The keyboard's search action acts like pressing the find button. Returning false leaves
		// the event to default handling.
		keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
					findButton.performClick();
				return false;
			}
		});

		resultList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only even rows are spoken. QUEUE_FLUSH makes a new tap cut off speech that is
				// still running.
				if (position % 2 == 0) {
					AppUtil.logMessage("TTS : " + String.valueOf(position));
					HashMap<String, String> item = (HashMap<String, String>) resultList
							.getItemAtPosition(position);
					tts.setLanguage(Locale.US);
					tts.speak(item.get("text"), TextToSpeech.QUEUE_FLUSH, null);

				}
			}
		});
	}

	/**
	 * The player gets the current book and page as strings, and playable only enables or disables
	 * the play button.
	 */
	private void updatePlayer(boolean playable) {
		mp3Player.setParams(String.valueOf(currentBook),
				String.valueOf(currentPage));
		playButton.setEnabled(playable);
	}

	/**
	 * Each listener feeds the next one: a type change rebuilds the categories, a category change
	 * rebuilds the pages, and a page selection calls changePage. Type position 1 means the new
	 * list.
	 */
	private void setupSpinners() {
		typeSpinner.setPrompt("선택");
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity,
				R.layout.spinner_1);
		typeAdapter.add("구약");
		typeAdapter.add("신약");
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setSelection(0);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (spinnerListenersEnabled) {
					AppUtil.logMessage("spin type");
					fillCateSpinner(position == 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		cateSpinner.setPrompt("선택");
		fillCateSpinner(false);
		cateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (spinnerListenersEnabled) {
					AppUtil.logMessage("spin cate");
					fillPageSpinner(isNewType(), getCateIndex());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		pageSpinner.setPrompt("선택");
		fillPageSpinner(false, 0);
		pageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (spinnerListenersEnabled) {
					AppUtil.logMessage("spin page");
					// Book = adjustIndexForType(type, category index + 1), and page = position +
					// 1; both are 1-based.
					changePage(adjustIndexForType(isNewType(), getCateIndex() + 1),
							position + 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void setupButtons() {
		findButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty keyword shows a toast and brings the keyboard back instead of
				// searching.
				if (keywordInput.getText().toString().equalsIgnoreCase("")) {
					AppUtil.showToastText(activity,
							getString(R.string.msg_search_empty_kwd));
					AppUtil.showKeyboard(activity, keywordInput);
				} else {
					AppUtil.hideKeyboard(activity, keywordInput);
					search(keywordInput.getText().toString());
				}
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so the setSelection calls below do not start the spinner cascade.
				// changePage loads the page directly.
				disableSpinnerListeners();
				boolean isNew = isNewType();
				int cate = getCateIndex();
				int page = getPageIndex();
				AppUtil.logMessage("setSpin Init : " + String.format("%d, %d, %d", isNew ? 1 : 0, cate, page));
				// At page index 0 this moves to the last page of the previous category, and from
				// category 0 to the last old category. For example, new category 0, page 0 goes to
				// old category 38 and page index 3 (pageCounts[0][38] is 4), then changePage(39,
				// 4).
				if (page == 0) {
					if (cate == 0) {
						isNew = false;
						typeSpinner.setSelection(0);
						// Built with bCreate false because the selection is set right after to the
						// computed category.
						buildCateSpinner(isNew, false);
						cate = cateSpinner.getCount() - 1;
					} else {
						cate = cate - 1;
					}
					cateSpinner.setSelection(cate);
					buildPageSpinner(isNew, cate, false);
					page = pageSpinner.getCount() - 1;
				} else {
					page = page - 1;
				}
				AppUtil.logMessage("setSpin Result : " + String.format("%d, %d, %d", isNew ? 1 : 0, cate, page));
				pageSpinner.setSelection(page);
				changePage(adjustIndexForType(isNew, cate + 1), page + 1);
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disableSpinnerListeners();
				boolean isNew = isNewType();
				int cate = getCateIndex();
				int page = getPageIndex();
				AppUtil.logMessage("setSpin Init : " + String.format("%d, %d, %d", isNew ? 1 : 0, cate, page));
				// On the last page this moves to page 0 of the next category. Leaving the last
				// category switches to the new type, category 0, which loads book 1 + length of
				// niv_old, page 1.
				if (page == pageSpinner.getCount() - 1) {
					if (cate == cateSpinner.getCount() - 1) {
						isNew = true;
						typeSpinner.setSelection(1);
						buildCateSpinner(isNew, false);
						cate = 0;
					} else {
						cate = cate + 1;
					}
					cateSpinner.setSelection(cate);
					buildPageSpinner(isNew, cate, false);
					page = 0;
				} else {
					page = page + 1;
				}
				AppUtil.logMessage("setSpin Result : " + String.format("%d, %d, %d", isNew ? 1 : 0, cate, page));
				pageSpinner.setSelection(page);
				changePage(adjustIndexForType(isNew, cate + 1), page + 1);
			}
		});
	}

	private boolean isNewType() {
		return typeSpinner.getSelectedItemPosition() == 1;
	}
	private int getCateIndex() {
		return cateSpinner.getSelectedItemPosition();
	}
	private int getPageIndex() {
		return pageSpinner.getSelectedItemPosition();
	}

	/**
	 * The null check keeps a second dialog from opening while one is already showing.
	 */
	private void showProgress() {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(activity,
					getString(R.string.app_name),
					getString(R.string.msg_waiting));
	}

	/**
	 * Clearing the reference lets the next showProgress open a fresh dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemniv);
		AppUtil.keepScreenOn(activity);
		bindViews();
		setupSpinners();
		setupButtons();
		// Must be created before changePage below, because changePage and the handler call
		// mp3Player.
		mp3Player = new Mp3StreamPlayer(true, "nivsound", activity, playButton,
				pauseButton, stopButton, null, null, null, mediaSeekBar,
				emptyHandler);
		callWatcher = new CallStateWatcher(activity, mp3Player);
		// TTS
		tts = new TextToSpeech(this, initListener);
		// Loads the first page from the bundled asset. It is not skipped, because currentBook and
		// currentPage start at 0.
		changePage(1, 1);
	}

	/**
	 * Disables previous only at book 1 page 1 and next only at book 66 page 22. Every other page
	 * enables both.
	 */
	private void updateNavState() {
		boolean p = true, n = true;
		if (currentBook == 1 && currentPage == 1) {
			p = false;
			n = true;
		} else if (currentBook == 66 && currentPage == 22) {
			p = true;
			n = false;
		}
		setNavEnabled(p, n);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		callWatcher.unbind();
		mp3Player.release();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		System.gc();
	}
}
