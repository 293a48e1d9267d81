/*
 * Searches English–Korean expressions and words, keeps a per-mode search history in a local
 * database, and shows results either as a list or as dictionary HTML. An expression search posts
 * to searchUrl on a background thread and lists the parsed rows. It then drives a hidden WebView
 * through four translation steps (goTranslate, moveHandler, pageClient, transHandler, injected
 * script, JsBridge.getTransKwd, transResultHandler), which add translation rows to that list. A
 * word search posts to the server, loads a dictionary page in the hidden WebView, pulls
 * word/meaning pairs out with injected JavaScript and renders them into an asset HTML template.
 * The fields kwd, koreanMode, transStep, pendingLoad and resultHtml carry state between these
 * asynchronous steps, and every Handler field delivers on the main thread.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnTouchListener only so that wordWebView can register this activity; onTouch returns
 * false, so the WebView still receives every touch.
 */
public class SearchWord extends Activity implements View.OnTouchListener {

	/****
	 * 서버 주소 및 번역 스크립트
	 * 
	 */
	public static String searchUrl = "";
	/**
	 * Endpoint for forwarding extracted dictionary data; JsBridge.word sends data only when this
	 * is non-empty.
	 */
	public static String dataUrl = "";
	/**
	 * Script run in the translation page by loadTransKwd for steps 1, 3 and 4.
	 */
	public static String transKwdScript = "";
	/**
	 * Script run by loadTransKwd2, used only for translation step 2.
	 */
	public static String transKwdStepScript = "";

	/**
	 * Set in getTransKwd at step 2 and appended after the step-4 result in transResultHandler.
	 */
	private String transResult; // 2단계 번역 결과
	/**
	 * Set in getTransKwd at step 3; moveHandler uses it as the text to translate at step 4.
	 */
	private String transResult2; // 3단계 번역 결과

	private Activity activity = this; // 액티비티

	/**
	 * Taken over from AppUtil.searchActivity in onCreate, which then clears that static.
	 */
	public Activity parentActivity = null;

	/**
	 * Indexes modeShown and picks the search path in doSearch; only 0 and 1 are assigned here.
	 */
	private short searchMode = 0; // 0:표현 검색, 1:단어 검색

	private final short modeExpression = 0;
	private final short modeWord = 1;

	private ConfigDatabase db = null;

	// 컨트롤
	private LinearLayout itemLayout = null;
	private TextView messageView = null; // 메세지 바
	private RadioGroup typeGroup = null; // 모드바
	private ImageButton okButton = null; // 확인 버튼
	private EditText searchEdit = null; // 검색어 입력창
	private Button langButton = null; // 언어선택 버튼
	private Button deleteButton = null; // 삭제버튼
	private ListView itemList = null; // 이용기록 목록
	private ListView resultListView = null; // 검색 결과 목록
	private WebView wordWebView = null; // 단어사전 출력
	private WebView transWebView = null; // 번역요청 웹뷰

	private String resultHtml = "";
	private String kwd = ""; // 검색어
	private boolean koreanMode = true; // true=한글 입력(한영), false=영문 입력(영한)
	/**
	 * Per mode, true while the result view (not the history) is on screen; onBackPressed and the
	 * radio listener read it to decide what to show.
	 */
	private boolean[] modeShown = { false, false }; // 모드별 화면 출력여부

	/**
	 * Compared with searchMode in loadHistory to skip a reload when proc is false.
	 */
	private short lastMode = -1;
	/**
	 * Set before each hidden-WebView load started here and cleared on the first onPageFinished, so
	 * only those loads advance the translation or dictionary chain.
	 */
	private boolean pendingLoad = false; // 콜백이 fire 되는 용도로만 사용됨

	private ArrayList<HashMap<String, String>> resultItems = null; // 결과 목록
	private ResultAdapter resultAdapter = null; // 결과물 어댑터

	/**
	 * Current translation step, 1 to 4; read from the bridge and handlers to decide the next step
	 * and where the result row goes.
	 */
	private int transStep = 0; // 번역과정

	private ProgressDialog progressDialog = null; // 대기창

	private Handler mainHandler = new Handler();  // 브릿지 호출을 메인 스레드에서 실행

	
	// 사용자 에이전트
	private String userAgent = "";

	// tts
	private TextToSpeech tts = null;

	/**
	 * Switches the engine to US English once it reports SUCCESS; on any other status the engine's
	 * default language is left in place.
	 */
	private TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {

			if (status == TextToSpeech.SUCCESS) {
				tts.setLanguage(Locale.US);
			}
		}
	};

	// 검색 모드 값을 DB 저장용 part 값으로 변환
	private short toPart(short searchMode) {

		// Maps the mode to the part column of corpus_search: expression gives 0 and every other
		// mode gives 2, so the history is split by mode.
		if (searchMode == modeExpression) {
			return 0;
		} else {
			return 2;
		}
	}

	// 프로그레스 다이얼로그 보기
	private void showProgress() {

		// Creates the dialog only when none is showing, so overlapping requests share one dialog
		// that hideProgress later dismisses.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity,
					getString(R.string.app_name),
					getString(R.string.msg_waiting));
		}
	}

	// 리스트 아이템의 값을 검색창으로 복사
	private void fillKwdFromItem(int position) {

		// Rows come from the SimpleAdapter built in loadHistory, so each item is a map whose
		// "text1" key holds the saved keyword.
		HashMap<?, ?> itemData = (HashMap<?, ?>) itemList
				.getItemAtPosition(position);
		searchEdit.setText((String) itemData.get("text1"));
		searchEdit.requestFocus();
	}

	/**
	 * 웹뷰 설정값 설정
	 */
	private void setWebView(WebView wv) {
		
		WebSettings ws = wv.getSettings();
		
		// 자바스크립트 실행 활성화
		ws.setJavaScriptEnabled(true);

		// 새창 멀티윈도우 비활성화
		ws.setSupportMultipleWindows(false);

		// pageClient is what continues the translation and dictionary chains after each page load.
		wv.setWebViewClient(pageClient); // 페이지 이동후 콜백 받기
		// Exposes JsBridge to page script as window.METACUS; the injected extraction and
		// translation scripts report back through it.
		wv.addJavascriptInterface(new JsBridge(), "METACUS");

		ws.setSupportMultipleWindows(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setGeolocationEnabled(false);

		// Keeps the stock agent string so setDesktopAgent(false) can restore it after translation
		// steps switch to the desktop string.
		userAgent = ws.getUserAgentString();

		ws.setAppCacheEnabled(true);
		ws.setDatabaseEnabled(true);

		// Sets whether the DOM storage API is enabled.

		/* W3C WebStorage Cache */
		ws.setDomStorageEnabled(true);
		/* Webview Cache Directory */
		ws.setAppCachePath(getApplicationContext().getDatabasePath("myAppCache").getAbsolutePath());
		
	}
	/***
	 * 발음을 출력한다.
	 * 
	 * @param words
	 *            : 출력 단어
	 */
	private void speak(String words) {

		// QUEUE_FLUSH drops anything still queued, so tapping a new row interrupts the previous
		// word.
		tts.speak(words, TextToSpeech.QUEUE_FLUSH, null);
	}

	/***
	 * 서버 요청
	 * 
	 * @param type
	 *            : 서버 검색 타입
	 * @param words
	 *            : 검색어
	 * @param handler
	 *            : 핸들러
	 */
	private void sendRequest(final String type, final String words, final Handler handler) {

		// The network call runs off the main thread; the handler receives either the response or
		// "ERROR" under the key "result", and it must be bound to the main thread because it
		// updates views.
		Thread t = new Thread(new Runnable() {

			public void run() {

				String code = "ERROR";

				try {
					AppUtil.logMessage("search : " + type);
					// Posts the form key corpus_ followed by type, plus the URL-encoded keyword;
					// any exception, encoding included, leaves code as "ERROR".
					code = AppUtil.postFormLines(
							"http://corpuschat.co.kr/mobile/corpusj/get.php",
							"key=corpus_" + type + "&kwd="
									+ URLEncoder.encode(words, "utf-8"));
				} catch (Exception e) {
				}

				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("result", code);

				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});

		// The dialog is shown before the thread starts and is dismissed by the receiving handler.
		showProgress();
		// Daemon, so a pending request does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	/***
	 * 키워드를 DB에 저장한다.
	 * 
	 * @param words
	 *            : 저장 단어
	 * @param add
	 *            : 이용기록 목록 갱신 여부
	 */
	private void saveSearch(short searchMode, String words, boolean add) {

		if (db == null) {
			return;
		}

		// Quotes are escaped because the keyword is formatted straight into the SQL text below.
		words = AppUtil.escapeSqlQuote(words);
		short part = toPart(searchMode);

		try {

			// LIKE without wildcards added here, so an existing row with the same text and part
			// suppresses the insert; for example searching "run" twice in word mode stores one row
			// with part 2.
			Cursor cursor = db
					.query(String
							.format("SELECT idx FROM corpus_search WHERE part=%d AND text1 LIKE '%s' LIMIT 1",
									part, words));

			int num = cursor.getCount();
			cursor.close();

			if (num == 0) {
				db.execSql(String
						.format("INSERT INTO corpus_search (part,text1,lastdate) VALUES (%d,'%s','')",
								part, words));
			}

		} catch (Exception e) {
		}

		// With add set, the history list is rebuilt with proc true, so the new entry shows even
		// when the mode did not change.
		if (add) {
			loadHistory(searchMode, true);
		}
	}

	// 이용기록 보기
	private void loadHistory(short searchMode, boolean proc) {

		// Without a database only the message bar is shown and the delete button hidden.
		if (db == null) {
			setHistoryVisible(true);
			deleteButton.setVisibility(View.INVISIBLE);
			return;
		}

		// A non-forced call is skipped when lastMode equals the current mode.
		if (lastMode == this.searchMode && !proc) {
			return;
		}

		short part = toPart(searchMode);
		// Newest first, because idx is ordered descending.
		Cursor cursor = db.query(String.format(
				"SELECT text1,text2 FROM corpus_search WHERE part=%d"
						+ " ORDER BY idx DESC", part));

		int num = cursor.getCount();

		// An empty history shows the message bar instead of the list and hides the delete button.
		if (num == 0) {
			cursor.close();
			setHistoryVisible(true);
			deleteButton.setVisibility(View.INVISIBLE);
			return;
		}

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		while (cursor.moveToNext()) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("text1", cursor.getString(0));
			map.put("text2", cursor.getString(1));
			list.add(map);
		}

		cursor.close();

		// Each row shows only text1; text2 is kept in the map but not displayed.
		ListAdapter adapter = new SimpleAdapter(activity, list,
				R.layout.listview_1_white, new String[] { "text1" },
				new int[] { android.R.id.text1 });

		itemList.setAdapter(adapter);
		setHistoryVisible(false);
		deleteButton.setVisibility(View.VISIBLE);

		System.gc();
	}

	// 화면 모드 설정
	private void switchMode(short searchMode, boolean show, boolean proc) {
		
		// Records per mode whether results are up; modes 0 and 1 are the only valid indexes.
		modeShown[searchMode] = show;
		
		// In word mode the hint is refreshed only when returning to history, so showing dictionary
		// results does not refocus the search box.
		if(searchMode == modeExpression || show == false) {
			updateHint(searchMode);
		}
		
		if (show) {
			itemLayout.setVisibility(View.GONE);

			// Expression results use the list and word results use the dictionary WebView; any
			// other mode hides both.
			switch (searchMode) {
			case modeExpression:
				resultListView.setVisibility(View.VISIBLE);
				wordWebView.setVisibility(View.GONE);
				break;
			case modeWord:
				resultListView.setVisibility(View.GONE);
				wordWebView.setVisibility(View.VISIBLE);
				break;
			default:
				resultListView.setVisibility(View.GONE);
				wordWebView.setVisibility(View.GONE);
				break;
			}
		} else {
			// Going back to history clears the keyword and reloads that mode's history before
			// showing it.
			searchEdit.setText("");
			loadHistory(searchMode, proc);
			itemLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			wordWebView.setVisibility(View.GONE);
		}
	}

	// 번역 전용 UserAgent 설정
	private void setDesktopAgent(boolean desktop) {
		
		WebView wv = transWebView;
		WebSettings ws = wv.getSettings();
				
		// The desktop string is used for translation pages, while the stored default agent is used
		// for the dictionary page loaded in wordHandler.
		if (desktop == true) {
			ws.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.101 Safari/537.36");
		} else {
			ws.setUserAgentString(userAgent);
		}
	}

	// 프로그레스 다이얼로그를 숨기고 소멸시킨다.
	private void hideProgress() {

		if (progressDialog != null) {

			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 번역 요청 실행
	private void goTranslate(int step) {
		
		// msg selects the page in moveHandler: 0 for steps 1, 3 and 4 and 1 for step 2.
		int msg = 0;
		AppUtil.logMessage("transKwd - loadUrl : " + String.valueOf(step));
		
		String sl = "";
		String tl = "";
		
		switch(step) {
			// Step 1 falls through into case 2 to share its language choice; the step == 2 test
			// keeps msg at 0 for step 1.
			case 1 :
				msg = 0;
			
			case 2 :
				if(step == 2) {
					msg = 1;
				}
				
				// Steps 1 and 2 translate the keyword from the input language to the other one,
				// for example Korean input gives sl ko and tl en.
				if(koreanMode) {
					sl = "ko";
					tl = "en";
				}
				else {
					sl = "en";
					tl = "ko";
				}
				break;
			
			// Step 3 translates the keyword into Japanese, and step 4 translates that Japanese
			// result into the target language, giving an indirect second translation.
			case 3 :
				if(koreanMode == true) {
					sl = "ko"; 
				}
				else {
					sl = "en";
				}
				
				tl = "ja";
				break;
			
			case 4 :
				if(koreanMode) {
					sl = "ja"; 
					tl = "en";
				}
				else {
					sl = "ja";
					tl = "ko";
				}
				break;
		}
		
		// Set before the load is queued so that the next onPageFinished continues the chain with
		// this step.
		pendingLoad = true;
		transStep = step;
		
		AppUtil.logMessage("goTranslate : sl=" + sl + ", tl=" + tl + ", step=" + String.valueOf(step));
		Message msgMove = moveHandler.obtainMessage();
		msgMove.what = msg;

		Bundle bd = msgMove.getData();
		bd.putString("sl", sl);
		bd.putString("tl", tl);

		// The 300 ms delay puts the load on the main thread's queue even when called from the
		// JavaScript bridge thread.
		moveHandler.sendMessageDelayed(msgMove, 300);
	}

	// Expression Corpus Request
	private void requestExpression(final String expression) {

		// Same pattern as sendRequest, but it posts to searchUrl with mode corpus2 and type ke for
		// Korean input or ek for English input, and replies to expressionHandler.
		Thread t = new Thread(new Runnable() {

			public void run() {

				String code = "ERROR";

				try {
					AppUtil.logMessage(" - kwd=" + expression + ", type="
							+ (koreanMode ? "ke" : "ek"));
					code = AppUtil
							.postFormLines(searchUrl, "kwd=" + URLEncoder.encode(expression, "UTF-8")
									+ "&mode=corpus2&type="
									+ (koreanMode ? "ke" : "ek"));
				} catch (Exception e) {
				}

				Message msg = expressionHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("result", code);

				msg.setData(bundle);
				expressionHandler.sendMessage(msg);
			}
		});

		showProgress();
		t.setDaemon(true);
		t.start();
	}

	// 검색창 힌트 설정
	private void updateHint(short searchMode) {
		
		// Also makes the box visible and focused, which by the focus listener turns the button
		// into the search icon.
		searchEdit.setHint(searchMode == modeExpression ? "Expression" : "Word");
		searchEdit.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
	}

	// 모드 UI 변경
	private void showMode(short searchMode, boolean proc) {
		// The second argument becomes switchMode's show flag and proc is always false, so history
		// is reloaded only when lastMode differs from searchMode.
		switchMode(searchMode, proc, false);
	}

	// 이용기록 목록 출력
	private void setHistoryVisible(boolean show) {
		
		// The message bar and the history list are shown in turn, never together.
		messageView.setVisibility(show == true ? View.VISIBLE : View.GONE);
		itemList.setVisibility(show == true ? View.GONE : View.VISIBLE);
	}

	/**
	 * Looks up every view, then wires the search box, history list, result list and both WebViews;
	 * onCreate calls it before bindListeners.
	 */
	private void bindViews() {

		typeGroup = (RadioGroup) findViewById(R.id.radio_type);
		okButton = (ImageButton) findViewById(R.id.btnOK);

		searchEdit = (EditText) findViewById(R.id.edtKwd);
		langButton = (Button) findViewById(R.id.btnLang);
		itemLayout = (LinearLayout) findViewById(R.id.layoutItem);
		messageView = (TextView) findViewById(R.id.textMsg);
		deleteButton = (Button) findViewById(R.id.btnDelete);

		itemList = (ListView) findViewById(R.id.listItem);
		resultListView = (ListView) findViewById(R.id.listResult);

		wordWebView = (WebView) findViewById(R.id.webWord);
		transWebView = (WebView) findViewById(R.id.web2);

		// Checking a radio button also fires this listener, so typeGroup.check calls elsewhere
		// change searchMode and the view.
		typeGroup.setOnCheckedChangeListener(modeChangeListener);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// The keyboard's search action clicks the OK button, which searches because the
				// box has focus at that point.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					okButton.performClick();
				}

				// Returns false so the editor still runs its default handling of the action.
				return false;
			}
		});

		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// While the box is unfocused the OK button shows the microphone icon and starts
				// voice input; with focus it becomes a search button.
				setSearchIcon(!hasFocus);
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Back while typing only drops focus, which switches the button to voice input,
				// instead of leaving the screen.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					searchEdit.clearFocus();
					return true;
				}

				return false;
			}
		});

		searchEdit.addTextChangedListener(textWatcher);

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// Asks before replacing text already typed; an empty box is filled without asking.
				if (isKwdEmpty() == false) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.app_name)
							.setMessage(R.string.q_search_text_overwrite)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											fillKwdFromItem(position);
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				} else {
					fillKwdFromItem(position);
				}
			}
		});

		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				HashMap<?, ?> map = (HashMap<?, ?>) resultListView
						.getItemAtPosition(position);
				// Expression rows of type 3 carry only "str", so a tap on them does nothing.
				String eng = (String) map.get("eng");

				// 텍스트(type 3) 행은 eng 가 없다
				if (eng == null)
					return;

				// The appended glosee row opens ItemGlosee with the current keyword; every other
				// row is spoken aloud.
				if (eng.equals("[glosee]")) {

					Intent intent = new Intent(activity, ItemGlosee.class);
					intent.putExtra("kwd", kwd);
					intent.putExtra("eng", 1);
					startActivity(intent);
				} else {
					speak(eng);
				}
			}
		});

		// The dictionary view gets the AndroidBridge as window.android, separate from the METACUS
		// bridge on the hidden view.
		AppUtil.configureWebView(wordWebView);
		wordWebView.addJavascriptInterface(new AndroidBridge(), "android");
		wordWebView.setOnTouchListener(this);

		// 번역용 웹뷰 초기화
		setWebView(transWebView);
	}

	// 이용기록 삭제
	private void deleteHistory(short searchMode) {

		if (db == null) {
			return;
		}

		try {
			// Removes only the current mode's rows, then reloads with proc true so the list or
			// empty message refreshes.
			db.execSql("DELETE FROM corpus_search WHERE part="
					+ String.format("%d", toPart(searchMode)));
		} catch (Exception e) {
		}

		loadHistory(searchMode, true);
	}

	// 검색버튼 설정
	private void setSearchIcon(boolean speech) {

		okButton.setImageResource(speech ? android.R.drawable.ic_btn_speak_now
				: android.R.drawable.ic_menu_search);
	}

	private void bindListeners() {

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Focus decides the action: unfocused starts speech input in Korean or US English
				// by koreanMode, focused runs the search.
				if (!searchEdit.isFocused()) {
					AppUtil.startVoiceInput(activity, koreanMode ? Locale.KOREA
							: Locale.US);
				} else {
					doSearch();
				}
			}
		});

		langButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the input language by hand; the text watcher may switch it back on the
				// next edit.
				setKoreanMode(!koreanMode);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.app_name)
						.setMessage("정말로 이용기록을 모두 삭제하시겠습니까?")
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										dialog.dismiss();
										// Reads searchMode when the user confirms, so the rows
										// deleted belong to the mode showing at that moment.
										deleteHistory(searchMode);
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		});
	}

	// 입력창 언어설정
	private void setKoreanMode(boolean kor) {

		koreanMode = kor;
		langButton.setText(getString(koreanMode ? R.string.kor : R.string.eng));
	}

	private boolean isKwdEmpty() {

		// Whitespace-only input counts as empty.
		String kwd = searchEdit.getText().toString().trim();
		return kwd.equals("");
	}

	private void doSearch() {

		String kwd = searchEdit.getText().toString().trim();

		if (isKwdEmpty() == true) {
			AppUtil.showToastResource(activity, R.string.msg_search_empty_kwd);
			AppUtil.showKeyboard(activity, searchEdit);
			return;
		}

		// Saving also reloads the history so the keyword appears there.
		saveSearch(searchMode, kwd, true);
		AppUtil.hideKeyboard(activity, searchEdit);
		
		// Stored in the field because the translation steps and dictionary load read kwd later,
		// after this method has returned.
		this.kwd = kwd;

		switch (searchMode) {

		case modeExpression:
			AppUtil.logMessage("search : exp");
			requestExpression(kwd);
			break;

		case modeWord:
			AppUtil.logMessage("search : word");
			sendRequest("word2", kwd, wordHandler);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		return false;
	}

	public void mOnClick(View v) {

		if (AppUtil.handleMenuClick(activity, v) == false) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful result with request code 52 is handled; a missing results list makes
		// toArray throw, and the method returns without showing a dialog.
		if (requestCode == 52
				&& resultCode == RESULT_OK) {

			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			final String[] strings;

			try {
				strings = results.toArray(new String[results.size()]);
			} catch (Exception e) {
				return;
			}

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.msg_speech_input);

			// The user picks one recognition candidate, which then fills the search box.
			ad.setItems(strings, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					searchEdit.setText(strings[which]);
					searchEdit.requestFocus();
				}
			});

			ad.create().show();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Back leaves the result view for history first; only from history does it close the
		// activity.
		if (modeShown[searchMode] == true) {
			switchMode(searchMode, false, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_word);

		AppUtil.keepScreenOn(activity);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Tables are created before bindViews, since the radio check below loads history from
		// them.
		db = new ConfigDatabase(activity);
		AppUtil.createTables(db.database);

		bindViews();
		bindListeners();

		// TTS 생성
		tts = new TextToSpeech(this, ttsInitListener);

		// Checking radio1 fires the listener, which sets expression mode and shows its history.
		typeGroup.check(R.id.radio1);
		boolean autoSearch = false;

		try { // 부가정보

			// A "mode" extra of 1 starts in word mode; missing extras throw and are caught here,
			// leaving expression mode.
			short mode = this.getIntent().getExtras().getShort("mode");

			if (mode == 1) {
				typeGroup.check(R.id.radio2);
				switchMode(modeWord, false, true);
				autoSearch = true;
			}
		} catch (Exception e) {
			AppUtil.logMessage("auto search exception : " + e.getMessage());
		}

		// Skipped for word mode because switchMode already loaded that mode's history.
		if (!autoSearch) {
			loadHistory(searchMode, true);
		}
		if (AppUtil.searchActivity != null) {
			parentActivity = AppUtil.searchActivity;
			AppUtil.searchActivity = null;
		}

		// 부가정보
		String despKwd = this.getIntent().getExtras().getString("kwd").trim();

		if (despKwd.equals("") == false) {
			// Setting the text fires the text watcher, and setKoreanMode then overrides its guess
			// with the "lang" extra.
			searchEdit.setText(despKwd);
			setKoreanMode(this.getIntent().getExtras().getBoolean("lang"));
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			doSearch();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Dismisses any open progress dialog so it does not outlive the activity window.
		hideProgress();

		db.close();

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	private Handler moveHandler = new Handler() {

		public void handleMessage(Message msg) {

			AppUtil.logMessage("mhMoveWeb");

			Bundle b = msg.getData();
			String sl = b.getString("sl");
			String tl = b.getString("tl");

			// what 0 loads the first translation page with the keyword, or at step 4 with the
			// step-3 Japanese result; what 1 loads the second page with the keyword. For example
			// step 4 with Korean input loads ja/en/ plus transResult2.
			if(msg.what == 0) { // google
				transWebView.loadUrl("http://translate.google.co.kr/m/translate?hl=ko#" 
						+ sl + "/" + tl + "/" + (transStep == 4 ? transResult2 : kwd));
			}
			else {
				transWebView.loadUrl("http://translate.naver.com/#/" + sl + "/" + tl + "/" + kwd);
			}
			
		}
		
	};

	// 웹킷 페이지 이동 콜백 받기
	WebViewClient pageClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			// Ignores page loads not started by goTranslate or wordHandler.
			if (pendingLoad == false) {
				return;
			}

			AppUtil.logMessage("HiddenWebView - onPageFinished");

			pendingLoad = false;
			// Word mode goes to dictionary extraction after 300 ms; expression mode waits 1000 ms
			// before running the translation script.
			if (searchMode == modeWord) {
				printHandler.sendEmptyMessageDelayed(1, 300);
			} else {
				transHandler.sendEmptyMessageDelayed(1, 1000); // 스크립트 대기 타임 설정
			}
		}
	};

	// 단어 검색 결과 처리
	private Handler searchHandler = new Handler() {

		// Parses CRLF-separated lines of eng and kor split by tabs, stopping at the first line
		// with fewer than two fields, and shows them in the expression list.
		public void handleMessage(Message msg) {

			hideProgress();

			Bundle bundle = msg.getData();
			String result = bundle.getString("result");

			// An empty response means no results and "ERROR" a failed request; both show a toast
			// and leave the current view.
			if (result.equals("")) {
				AppUtil.showToastResource(activity, R.string.msg_search_empty);
				return;
			}

			if (result.equals("ERROR")) {
				AppUtil.showToastResource(activity, R.string.msg_inet_fail);
				return;
			}

			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			String[] pair;
			String[] lines = result.split("\r\n");

			for (int i = 0; i < lines.length; i++) {

				pair = lines[i].split("\t");

				if (pair.length < 2) {
					break;
				}

				HashMap<String, String> item = new HashMap<String, String>();
				item.put("eng", pair[0]); // eng
				item.put("kor", pair[1]); // kor
				items.add(item);
			}

			SimpleAdapter adapter = new SimpleAdapter(activity, items,
					R.layout.listview_2,
					new String[] { "eng", "kor" }, new int[] {
							android.R.id.text1, android.R.id.text2 });

			resultListView.setAdapter(adapter);
			showMode(modeExpression, true);

			System.gc();
		}
	};

	// 단어 검색 결과
	private Handler wordHandler = new Handler() {

		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			// The server response starts resultHtml; JsBridge.word later appends the dictionary
			// rows to it.
			resultHtml = bundle.getString("result");

			if (resultHtml.equals("ERROR") || resultHtml.equals("TIMEOUT")) {
				hideProgress();
				AppUtil.showToastResource(activity, R.string.msg_inet_fail);
				return;
			}

			AppUtil.logMessage("handler_word - godic");
			
			// Marks the dictionary load so onPageFinished, seeing word mode, continues to
			// printHandler.
			pendingLoad = true;
			setDesktopAgent(false); // 기본 에이전트로 사전 페이지 요청
			
			try {
				transWebView.loadUrl("http://m.endic.naver.com/search.nhn?searchOption=entryIdiom&query=" + URLEncoder.encode(kwd, "UTF-8") );
			}
			catch(Exception e) {
				// If encoding fails, the raw keyword is put in the query.
				transWebView.loadUrl("http://m.endic.naver.com/search.nhn?searchOption=entryIdiom&query=" + kwd);
			}
		}
	};

	/**
	 * Called from page script as window.METACUS; these methods run off the main thread, so they
	 * hand work to main-thread handlers instead of touching views.
	 */
	public class JsBridge {
		
		@JavascriptInterface
		public void word(String word) 
		{
			AppUtil.logMessage("METACUS::word;"); 
			
			// Input is one entry per line as word, tab, meaning; the last piece is skipped, since
			// the extraction script ends every entry with a newline.
			String[] words = AppUtil.splitString(word, "\n");
			String str = "";
			
			for(int i = 0; i < words.length - 1; i++) 
			{
				String[] ws = AppUtil.splitString(words[i], "\t");
				
				// Only entries with exactly two tab fields are used; the text is HTML-escaped
				// before it goes into the page.
				if(ws.length != 2) continue;
				
				str += "<span class=word>" 
						+ TextUtils.htmlEncode(ws[0]) + "</span><br>" 
						+ TextUtils.htmlEncode(ws[1]) + "<br>"; 
			}
			
			if(!str.equals("")) 
			{ 
				// For example "run\tto move fast\n" appends one table row with a word span and its
				// meaning; the raw text is also forwarded when dataUrl is set.
				resultHtml += "<tr><td>" + str + "</td></tr>"; 
				if(!dataUrl.equals("")) 
				{ 
					Message msgData = dataHandler.obtainMessage(); 
					Bundle bd = new Bundle(); 
					bd.putString("data", word); 
					msgData.setData(bd); 
					dataHandler.sendMessage(msgData); 
				}
			} 
			
			// Always sent, so the result screen is shown even when nothing was extracted.
			printHandler.sendEmptyMessage(7);
		}

		@JavascriptInterface
		public void log(String str) 
		{ 
			AppUtil.logMessage("METACUS::log=" + str); 
		}

		@JavascriptInterface
		public void src(String str) 
		{ 
			AppUtil.writeTextFile("src", str); 
		}

		@JavascriptInterface
		public void getTransKwd(String res) 
		{
			Message msg;
			
			AppUtil.logMessage("getTransKwd :: step=" + String.valueOf(transStep) + ", result=" + res);
			
			// Steps 2 and 3 only store their result and start the next step; steps 1 and 4 add a
			// list row through transResultHandler.
			switch(transStep) {
				case 2 :
					transResult = res;
					
					goTranslate(3);
					break;
					
				case 3 :
					transResult2 = res;
					
					goTranslate(4);
					break;
					
				default:
					msg = transResultHandler.obtainMessage(); 
					msg.getData().putString("res", res); 
					transResultHandler.sendMessage(msg); 
					break;
			}			
		}
	}

	/**
	 * 페이지 로딩 완료 후 실행 핸들러
	 */
	public Handler transHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			AppUtil.logMessage("mhGetTransKwd before - " + kwd);
			// Step 2 uses transKwdStepScript and every other step uses transKwdScript.
			if(transStep != 2) {
				loadTransKwd(); 
			}
			else {
				loadTransKwd2(); 
			}
		}
	};

	private void loadTransKwd() 
	{ 
		AppUtil.logMessage("getTransKwd()"); 

		transWebView.loadUrl("javascript:" + transKwdScript);  
	}
	
	private void loadTransKwd2() 
	{ 
		AppUtil.logMessage("getTransKwd2()"); 

		transWebView.loadUrl("javascript:" + transKwdStepScript);  
	}

	// 번역 결과 처리
	Handler transResultHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			String result = msg.getData().getString("res");
			
			// The step-4 row shows the indirect translation followed by the step-2 result, for
			// example "go; leave".
			if(transStep == 4) {
				result += "; " + transResult;
			}
			
			HashMap<String, String> item = new HashMap<String, String>();
			
			String key;
					
			// The translation goes in the other language's field and the keyword in its own, so
			// the row reads English over Korean in either direction.
			if(koreanMode) { 
				item.put("eng", result); 
				key = "kor";
			} 
			else {
				item.put("kor", result); 
				key = "eng";
			}

			item.put(key, kwd);
			item.put("type", "2");
			
			// Step 1's row goes at the top and step 4's goes just below it; the list already holds
			// at least the glosee row, so index 1 exists.
			resultItems.add(transStep == 1 ? 0 : 1, item);
			resultAdapter.notifyDataSetChanged();
			AppUtil.logMessage("smoothScrollToPosition");
			
			// Only step 1 starts step 2; the chain then runs 2, 3, 4 through getTransKwd.
			if(transStep == 1) {
				goTranslate(2); //STEP 2
			}
		}
	};
	

	// 단어장 화면에 출력
	private Handler printHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			AppUtil.logMessage("mhGetWordDic");

			// what 7 comes from JsBridge.word and renders results; every other what, here 1 from
			// pageClient, runs the extraction script on the dictionary page.
			if(msg.what == 7) {
				AppUtil.logMessage(" - print result"); 
				
				wordWebView.clearHistory(); 
				
				if(resultHtml.equals("") == false) 
				{ 
					AssetManager am = getAssets(); 
					BufferedInputStream bi = null; 
					byte[] buffer; 
					int nRead = 0; 
					String html = ""; 
		
					try 
					{ 
						bi = new BufferedInputStream(am.open("html/word_result.html")); 
						buffer = new byte[bi.available()]; 
						
						// Reads until read returns -1, at the end of the stream.
						while(nRead >= 0) { 
							nRead = bi.read(buffer); 
						} 
						
						html = new String(buffer); 
						
						bi.close(); 
						
						// The template's RESULT marker is replaced with the server text plus the
						// extracted rows; if reading the asset fails, the empty page is shown
						// instead.
						wordWebView.loadDataWithBaseURL("", 
								html.replace("<!-- RESULT -->", resultHtml), "text/html", "UTF-8", null); 
					} 
					catch(Exception e) 
					{ 
						wordWebView.loadUrl("file:///android_asset/html/word_empty.html"); 
					} 
				} 
				else 
				{ 
					wordWebView.loadUrl("file:///android_asset/html/word_empty.html"); 
				} 
		
				wordWebView.scrollTo(0, 0); 
				showMode(modeWord, true); 
				
				System.gc(); 		
				return;
			}

			// The progress dialog is dismissed here, before extraction; the result screen appears
			// later on message 7.
			hideProgress();
			// 사전 페이지에서 단어와 뜻을 추출하여 METACUS.word 로 전달
			transWebView.loadUrl("javascript:var col = document.getElementsByClassName('word_wrap');" +
					"var str = '';" +
					"for(i = 0; i < col.length; i++){" +
					"\tobj = col[i];" +
					"\tt = obj.getElementsByClassName('h_word')[0];" +
					"\td = obj.getElementsByClassName('desc')[0];" +
					"\tif(t == null || d == null){" +
					"\t\tt = obj.getElementsByClassName('target')[0];" +
					"\t\td = obj.getElementsByClassName('desc_lst')[0];" +
					"\t}" +
					"\tif(t == null || d == null) continue;" +
					"\tstr += t.innerText + \"\\t\" + d.innerText + \"\\n\";" +
					"}" +
					"window.METACUS.word(str);"); 
			
		} 
	};

	// 단어 데이터 서버 전송
	private Handler dataHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			// Each message starts its own thread to post the data; failures are ignored.
			final String data = msg.getData().getString("data");

			new Thread(new Runnable() {

				public void run() {

					try {
						AppUtil.postFormLines(dataUrl, "data=" + URLEncoder.encode(data, "UTF-8"));
					} catch (Exception e) {
					}
				}
			}).start();
		}
	};

	/**
	 * Adapter for the expression results; the row layout is chosen by each item's "type" string.
	 */
	private class ResultAdapter extends BaseAdapter {

		private ArrayList<?> items = null;
		private LayoutInflater inflater = null;

		public ResultAdapter(ArrayList<?> list) {

			this.items = list;
			this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// 리스트뷰 타입 구분 : type = 0(일반), 1(글로시컨텐츠 링크), 2(서버번역값), 3(텍스트), 4(발음 포함)
		public int getItemViewType(int position) {
			
			// Parses the "type" value, which must be a numeral from 0 to 4 to fit
			// getViewTypeCount.
			return Integer.parseInt((String) ((HashMap<?, ?>) items
					.get(position)).get("type"));
		}

		public int getViewTypeCount() {
			// Must exceed the largest type value, 4, so that every type gets its own recycling
			// pool.
			return 5;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			int type = getItemViewType(position);

			if (view == null) {

				// Type 3 and type 4 text is set when the view is inflated; types 0 and 2 are bound
				// below on every call.
				if (type == 0) {
					view = inflater.inflate(R.layout.listview_2, null);

				} else if (type == 3) {

					view = inflater.inflate(R.layout.listview_1_white, null);

					String title = (String) ((HashMap<?, ?>) items
							.get(position)).get("str");

					TextView tv = (TextView) view
							.findViewById(android.R.id.text1);
					tv.setText(title);

				} else if (type == 2) {
					view = inflater.inflate(R.layout.listview_trans, null);

				} else if (type == 4) {

					view = inflater.inflate(R.layout.listview_3, null);

					TextView tv1 = (TextView) view
							.findViewById(android.R.id.text1);
					TextView tv2 = (TextView) view
							.findViewById(android.R.id.text2);
					TextView tv3 = (TextView) view.findViewById(R.id.text3);

					HashMap<?, ?> map = (HashMap<?, ?>) items.get(position);
					tv1.setText((String) map.get("eng"));
					tv2.setText((String) map.get("kor"));
					tv3.setText((String) map.get("pr"));

				} else {
					// Type 1, the glosee link row, uses a fixed layout with no bound text.
					view = inflater.inflate(R.layout.listview_goglosee, null);
				}
			}

			if (type == 0 || type == 2) {

				TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) view.findViewById(android.R.id.text2);

				HashMap<?, ?> map = (HashMap<?, ?>) items.get(position);
				tv1.setText((String) map.get("eng"));
				tv2.setText((String) map.get("kor"));
			}

			return view;
		}
	}

	private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() 
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{ 
			// Any id other than radio1 means word mode.
			searchMode = checkedId == R.id.radio1 ? modeExpression : modeWord; 
			// Restores what this mode last showed, results or history; history also clears the box
			// and may reload.
			showMode(searchMode, modeShown[searchMode]); 
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {

			String kwd = s.toString();
			boolean hangul = AppUtil.containsHangul(kwd);

			// Hangul wins over Latin, so "abc한" switches to Korean; text with neither, such as
			// digits, leaves the mode unchanged.
			if (hangul) {
				if (koreanMode == false) {
					setKoreanMode(true);
				}
			} else if (AppUtil.containsLatinLetter(kwd)) {

				if (koreanMode == true) {
					setKoreanMode(false);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Exposed to the dictionary page as window.android; each call is posted to mainHandler because
	 * JavaScript calls arrive off the main thread.
	 */
	private class AndroidBridge {
		
		@JavascriptInterface
		public void goSearchHome() {

			mainHandler.post(new Runnable() {
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] goSearchHome()");
					onBackPressed();
				}
			});
		}

		@JavascriptInterface
		public void goSearchHomeTab(final int value) {

			mainHandler.post(new Runnable() {
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] goSearchHomeTab()");
					int cnt = value;
					// Clamps to the last tab, for example 5 with two buttons gives 1, and relies
					// on the radio ids following radio1 in order.
					if (cnt > typeGroup.getChildCount() - 1) {
						cnt = typeGroup.getChildCount() - 1;
					}
					typeGroup.check(R.id.radio1 + cnt);
					// After the check, it returns that mode to its history view.
					showMode((short)cnt, false);
				}
			});
		}

		@JavascriptInterface
		public void phoneCall(final String number, final boolean autoCall) {

			mainHandler.post(new Runnable() {
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] phoneCall()");
					AppUtil.placeCall(activity, number, autoCall);
				}
			});
		}

		@JavascriptInterface
		public void ttsVoice(final String word, final String voiceKey) {

			mainHandler.post(new Runnable() {
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] ttsVoice :: "
							+ voiceKey + " >>> " + word);
					// The language is set to US English on each call; voiceKey is only logged.
					tts.setLanguage(Locale.US);
					tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
				}
			});
		}
		
		@JavascriptInterface 
		public void moveTab(final int value) {

			mainHandler.post(new Runnable() {
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] moveTab() >>> " + value);
					// Does not clamp value, unlike goSearchHomeTab.
					typeGroup.check(R.id.radio1 + value);
				}
			});
		}
	}

	// 표현 검색 결과 처리
	private Handler expressionHandler = new Handler() {

		public void handleMessage(Message msg) {

			hideProgress();
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");

			if (result.equals("")) {
				AppUtil.showToastResource(activity, R.string.msg_search_empty);
				return;
			}

			// Empty, "ERROR" or "TIMEOUT" responses show a toast and leave the current view.
			if (result.equals("ERROR") || result.equals("TIMEOUT")) {
				AppUtil.showToastResource(activity, R.string.msg_inet_fail);
				return;
			}

			resultItems = new ArrayList<HashMap<String, String>>();
			String[] pair;
			String[] lines = AppUtil.splitString(result, "\n");

			// Starts at index 1, so the response's first line is skipped, and blank lines are
			// dropped.
			for (int i = 1; i < lines.length; i++) {

				if(lines[i].equals("")) {
					continue;
				}
				
				HashMap<String, String> item = new HashMap<String, String>();
				String type = "0";

				// Lines without the "[]" marker are plain text rows of type 3; marked lines must
				// hold eng and kor split by a tab, and a third field adds pronunciation and makes
				// type 4.
				if (!lines[i].startsWith("[]")) {
					item.put("str", lines[i]);
					type = "3";
				} else {
					pair = lines[i].substring(2).split("\t");
					item.put("eng", pair[0]); // eng
					item.put("kor", pair[1]); // kor

					if (pair.length == 3) {
						item.put("pr", pair[2]); // pr
						type = "4";
					}
				}

				item.put("type", type);
				resultItems.add(item);
			}

			// The glosee link row always goes last and stays there; translation rows are inserted
			// near the top.
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("eng", "[glosee]");
			item.put("kor", "glosee");
			item.put("type", "1");
			resultItems.add(item);

			resultAdapter = new ResultAdapter(resultItems);
			resultListView.setAdapter(resultAdapter);
			showMode(modeExpression, true);

			// STEP 1
			setDesktopAgent(true);
			goTranslate(1);

			System.gc();
		}

	};

}
