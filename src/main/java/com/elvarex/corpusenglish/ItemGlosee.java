/*
 * Drives a search screen that looks up a keyword, fetches a translated keyword when the chosen
 * language is not index 0, and pulls entries out of fetched pages into a results web view. The
 * search box and the intent's extras go through onSearch, and the language buttons through
 * selectLang, into loadModeWithArg and dispatchMode. These either start a GloseeCore search or
 * load a translation page in transWebView, whose page-finished events and METACUS bridge calls
 * bring the translated text back. A run over the total_total table is stepped by nextHandler and
 * resultHandler, which move currentIndex, hand page text to extractItems and push each match into
 * the page through metacusInput. metacusRunning, metacusLock and metacusStopped let a new mode
 * wait on a worker thread until a running chain reports that it has stopped.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Handlers and listeners run on the UI thread; the exceptions are METACUS bridge calls, the stop
 * waiter in loadModeWithArg and the thread in startMetacusThread.
 */
public class ItemGlosee extends Activity {
	/**
	 * Mode codes for dispatchMode: 1 uses a cached translation or fetches one, 2 asks the results
	 * page to call METACUS.wtr, 3 searches the argument as given.
	 */
	public final short modeTranslate = 1;
	public final short modeWebTranslate = 2;
	public final short modeSearch = 3;
	
	/**
	 * Outer reference so anonymous listeners can pass the activity as a context.
	 */
	private final Activity activity = this;
	
	private RelativeLayout mainLayout;
	/**
	 * Fullscreen state set by onShowCustomView; a non-null customView means fullscreen is showing,
	 * which onBackPressed and onHideCustomView test.
	 */
	private FrameLayout fullscreenContainer = null;
	private View customView = null;
	private WebChromeClient.CustomViewCallback customViewCallback = null;
	private ImageButton homeButton = null, backButton, forwardButton;
	private EditText searchEdit = null;
	private ImageButton okButton = null, tabsButton = null;
	private WebView wordWebView = null, transWebView = null;
	private Button langButton1, langButton2, langButton3, langButton4;
	private ProgressBar progressBar = null;
	
	private boolean interpretVisible = false;
	
	private GloseeCore glosee;
	
	/**
	 * transLoading is true while a translation page load still has to be acted on, and transClient
	 * clears it when it acts; transTwoStep chooses whether the second finished page (counted in
	 * transStepCount) is used instead of the first.
	 */
	private boolean transLoading = false;
	public String transKwd = "";
	
	private boolean transTwoStep = false;
	private int transStepCount = 0;
	
	/**
	 * Raw page text is written to a file only while lang equals saveSourceLang.
	 */
	private boolean saveSource = true;
	private int saveSourceLang = 1;

	/**
	 * Holds the selected keyword and a text per language for it; getText(lang) is what searches
	 * and item URLs use.
	 */
	private LanguageCache languageCache;
	
	/**
	 * urlTemplate and pageCalcExpr come from the current total_total row; startMetacusThread fills
	 * the [KWD] and [PAGE] placeholders in the template.
	 */
	public String urlTemplate = "";
	public int lang = 0;
	
	/**
	 * currentIndex is the row offset into the filtered total_total list and starts at -1, so the
	 * first step reads offset 0; keepIndex makes a step reuse the offset. itemNo keys the pattern
	 * rows in total_total_t, and moreOnly limits items to more='y' and patterns to resultType.
	 */
	public int currentIndex = -1;
	public boolean keepIndex = false;
	public int itemNo = 0;
	public boolean moreOnly = false;
	
	/**
	 * Page number handed to pageCalc when an item URL is built.
	 */
	public int pageIndex = 0;
	public String resultType = "";
	public String pageCalcExpr = "";
	public long timestamp = 0;
	/**
	 * Volatile so other threads see a change; clearing it makes the next nextHandler or
	 * resultHandler message end the run instead of going on.
	 */
	public volatile boolean metacusRunning = false;
	/**
	 * Monitor that the stop waiter in loadModeWithArg waits on and that both handlers notify.
	 */
	public Object metacusLock = new Object();
	// Set under metacusLock when a run has stopped, so a stop told before the wait is not lost.
	private boolean metacusStopped = false;
	
	/**
	 * One text per div from temp_replace, read back by index through temprepl.
	 */
	public ArrayList<String> tempItems = null;
	
	/**
	 * Stays null if opening fails, and in that case onCreate returns before glosee and
	 * languageCache are created.
	 */
	public SQLiteDatabase db = null;
	
	private View.OnClickListener searchClick;
	private View.OnClickListener backClick, forwardClick;
	private View.OnClickListener interpretToggleClick, interpretCloseClick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_glosee);
		
		mainLayout = (RelativeLayout)findViewById(R.id.loMain);
		homeButton = (ImageButton)findViewById(R.id.btnHome);
		searchEdit = (EditText)findViewById(R.id.edtKwd);
		okButton = (ImageButton)findViewById(R.id.btnOK);
		tabsButton = (ImageButton)findViewById(R.id.btnTabs);
		wordWebView = (WebView)findViewById(R.id.web1);
		transWebView = (WebView)findViewById(R.id.web2);
		langButton1 = (Button)findViewById(R.id.btnLang1);
		langButton2 = (Button)findViewById(R.id.btnLang2);
		langButton3 = (Button)findViewById(R.id.btnLang3);
		langButton4 = (Button)findViewById(R.id.btnLang4);
		backButton = (ImageButton)findViewById(R.id.btnBack);
		forwardButton = (ImageButton)findViewById(R.id.btnForward);
		progressBar = (ProgressBar)findViewById(R.id.pbar1);
		
		// events
		searchClick = new View.OnClickListener() {
			// The OK button doubles as a mic: without focus in the edit box it starts voice input,
			// and with focus it searches the trimmed text, refusing an empty one with a toast. The
			// keyword is stored as the selected one before onSearch, so onSearch can reuse a
			// cached translation of it.
			public void onClick(View view) {
				if(!searchEdit.isFocused()) {
					AppUtil.startVoiceInput(activity, Locale.KOREA);
					return;
				}
				
				String kwdStr = searchEdit.getText().toString().trim();
				if(kwdStr.equals("")) {
					AppUtil.showToastText(activity, "검색어를 입력하세요.");
					return;
				}
				
				languageCache.setSelectedLang(kwdStr);
				onSearch(kwdStr, lang);
			}
		};
		backClick = new View.OnClickListener() {
			public void onClick(View view) {
				wordWebView.goBack();
			}
		};
		forwardClick = new View.OnClickListener() {
			public void onClick(View view) {
				wordWebView.goForward();
			}
		};
		interpretToggleClick = new View.OnClickListener() {
			public void onClick(View v) {
				setInterpretVisible(!interpretVisible);
			}
		};
		interpretCloseClick = new View.OnClickListener() {
			public void onClick(View v) {
				setInterpretVisible(false);
			}
		};
		
		backButton.setOnClickListener(backClick);
		forwardButton.setOnClickListener(forwardClick);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		okButton.setOnClickListener(searchClick);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search action goes through the same click handler as the OK button.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					okButton.performClick();
					return(true);
				}
				return(false);
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// With focus the home button hides and OK shows the find icon; without focus OK
				// shows the mic icon, matching the branch taken in searchClick.
				setSearchIcon(hasFocus);
			}
		});
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back while editing only drops the focus, which switches OK back to voice input,
				// and the key is consumed so the screen stays open.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					searchEdit.clearFocus();
					return(true);
				}
				return(false);
			}
		});
		
		// The four buttons map to language indexes 0 to 3, which also index R.array.lang_code.
		langButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {selectLang(0);}
		});
		langButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {selectLang(1);}
		});
		langButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {selectLang(2);}
		});
		langButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {selectLang(3);}
		});
		
		((ImageButton)findViewById(R.id.btnInterpret)).setOnClickListener(interpretToggleClick);
		((Button)findViewById(R.id.btnInterpretClose)).setOnClickListener(interpretCloseClick);

		// Webview settings
		WebSettings wSetting = wordWebView.getSettings();
        // The word view runs page scripts and exposes METACUS so injected scripts can report back;
        // LOAD_NO_CACHE makes each load skip the cache.
        wSetting.setJavaScriptEnabled(true);
        wSetting.setSupportMultipleWindows(false);
        wSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wordWebView.setWebChromeClient(wordChromeClient);
        wordWebView.setWebViewClient(wordClient);
        wordWebView.addJavascriptInterface(new MetacusBridge(), "METACUS");
        
        wSetting = transWebView.getSettings();
        // The translation view also runs scripts but does not load images automatically; only its
        // text and scripts are read back here.
        wSetting.setJavaScriptEnabled(true);
        wSetting.setSupportMultipleWindows(false);
        wSetting.setLoadsImagesAutomatically(false);
        
        transWebView.setWebViewClient(transClient);
        transWebView.setWebChromeClient(new WebChromeClient() {
        	// Page alerts become a non-cancelable dialog; result.confirm on OK releases the
        	// waiting script, and returning true tells WebView that the alert is handled.
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        		new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok,
        				new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
        				}).setCancelable(false).create().show();
        		return(true);
        	}
        });
        transWebView.addJavascriptInterface(new MetacusBridge(), "METACUS");
		
		// DB
		try {
			// Opens or creates data.db by absolute path; on failure the rest of setup is skipped.
			db = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch(SQLiteException e) {
			AppUtil.showToastText(activity, "데이터베이스 파일 열기 실패");
			AppUtil.logMessage(e.getMessage());
			return;
		}
		
		// GloseeCore
		glosee = new GloseeCore(this, db, wordWebView, transWebView);
		
		languageCache = new LanguageCache(this);
		
		int selectedLang = 0;
		
		// A missing bundle makes each read throw inside its try and is ignored, a missing kwd
		// makes trim throw, and a missing eng yields 0.
		Bundle bundle = getIntent().getExtras();

		try {
			String kwd = bundle.getString("kwd").trim();
			languageCache.setSelectedLang(kwd);
			
			searchEdit.setText(languageCache.getSelectedLang());
		} catch(Exception e) {}
		try {
			selectedLang = bundle.getInt("eng");
			
			AppUtil.logMessage("lang is " + String.valueOf(selectedLang));
			
			lang = selectedLang;
		} catch(Exception e) {}
		
		// Searches right away only when a non-empty keyword arrived.
		if(!languageCache.isSelectedLang(""))
			onSearch(languageCache.getSelectedLang(), selectedLang);
	}
	
	private String currentLangCode() {
		// lang indexes the code array, so it has to stay within that array's bounds.
		return(getResources().getStringArray(R.array.lang_code)[lang]);
	}
	
	// select language
	private void selectLang(int newlang) {
		if(lang == newlang)			// 현재와 같은 언어 : 패스
			return;
		
		// The edit text is stored only when it differs from the selected keyword; modeTranslate
		// then uses a cached text for the new lang when hasText reports one, or else calls
		// loadTransKwd.
		String kwdStr = searchEdit.getText().toString();
		if(!languageCache.isSelectedLang(kwdStr))
			languageCache.setSelectedLang(kwdStr);

		lang = newlang;
		
		loadMode(modeTranslate);
	}
	
	// Parses the fetched page with the patterns stored for the current item and hands every hit to the page script
	private void extractItems(String text) {
		// Uses a separate handle on the same file as db, closed after the cursor.
		SQLiteDatabase dbb = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		
		// Item 0 dumps the whole page, and later each block, to files.
		if(itemNo == 0) {
			AppUtil.logMessage("log no match ; " + String.valueOf(itemNo));
			AppUtil.writeTextFile("#1 src", text);
		}
		
		try {
			// With moreOnly only pattern rows of resultType are used; rows are processed in idx
			// order.
			String findNo = " AND type='" + resultType + "'";
			if(!moreOnly) findNo = "";
			
			String queryStr;
			Cursor curSea = dbb.rawQuery(queryStr = "SELECT type,t1,t2,t3,t4,t5,t6,t7,t8,t9,t10,t11,t12,t13,t14,t15,t16,t17,prf,dm,cnt,t3f" +
					" FROM total_total_t WHERE no=" + String.valueOf(itemNo) + findNo + " ORDER BY idx", null);
			// curVar counts pattern rows only so that an empty query gets logged; dumpCnt numbers
			// the block dumps.
			int curVar = 0;
			int dumpCnt = 0;
			while(curSea.moveToNext()) {
				String type_str = curSea.getString(0);
				// cnt caps how many blocks one pattern takes from the page, and 0 means no cap;
				// with cnt 2 the loop test passes for cntVar 0 and 1, so at most two blocks.
				int maxcnt = curSea.getInt(20);
				String temp_bh = curSea.getString(1);
				String temp_eh = curSea.getString(4);
				String temp_eh2 = curSea.getString(5);
				String temp_afh = curSea.getString(6);
				String temp_fh = curSea.getString(7);
				String temp_fh2 = curSea.getString(8);
				String temp_afh2 = curSea.getString(9);
				
				++curVar;
				String temp_stt = curSea.getString(10);
				String temp_ent = curSea.getString(11);
				String temp_fh3 = curSea.getString(12);
				String temp_ph = curSea.getString(13);
				String temp_pe = curSea.getString(14);
				
				String temp_sh = curSea.getString(15);
				String temp_sh2 = curSea.getString(16);
				String temp_sh3 = curSea.getString(17);
				
				String temp_prf = curSea.getString(18);
				String temp_dm = curSea.getString(19);
				
				int curx = 0, cntVar = 0;
				// Each pass finds one block: skip the t1 token path, find t2, then take the text
				// up to t3. curx is left at the block end, so the next pass searches after it.
				while(curx != -1 && (cntVar++ < maxcnt || maxcnt == 0)) {
					if(!temp_bh.equals("")) {
						curx = skipTokens(text, temp_bh, curx);
						if(curx == -1)
							break;
					}
					String temp_bhx2 = curSea.getString(2);
					int tempIndex = text.indexOf(temp_bhx2, curx);
					if(tempIndex == -1)
						break;
					
					// from, just past t2, is where the block text begins; t3f only moves where the
					// search for the end starts.
					int from = tempIndex + temp_bhx2.length();
					
					// the end of the block is searched after the optional t3f marker
					String temp_bhx2_ck = curSea.getString(21);
					int endFrom;
					if(!temp_bhx2_ck.equals("")) {
						int ckIndex = text.indexOf(temp_bhx2_ck, from);
						if(ckIndex == -1)
							break;
						endFrom = temp_bhx2_ck.length() + ckIndex;
					} else
						endFrom = from;
					
					String temp_bhx3 = curSea.getString(3);
					String itemAll;
					// An empty t3 takes the rest of the page as the only block and sets curx to -1
					// to end the loop. A t3 starting with ${ names a tag, and the block ends at
					// its matching close tag from findTagEnd; any other t3 is literal text.
					if(temp_bhx3.equals("")) {
						itemAll = text.substring(from);
						curx = -1;
					} else {
						if(temp_bhx3.substring(0,2).equals("${")) {
							curx = findTagEnd(text, endFrom, temp_bhx3.substring(2));
						} else
							curx = text.indexOf(curSea.getString(3), endFrom);
						if(curx == -1)
							break;
						
						itemAll = text.substring(from, curx);
					}
					
					if(itemNo == 0) {
						++dumpCnt;
						AppUtil.writeTextFile("#2 tmp" + String.valueOf(dumpCnt), itemAll);
					}
					
					// Items start at t4. With an empty t5, t4 acts as a separator, so block |a|b
					// with t4 | gives items a and b. With a t5, an item runs from t4 to t5 and the
					// next t4 is searched after t5; a missing t5 ends the block.
					int itemPos = itemAll.indexOf(temp_eh);
					while(itemPos != -1) {
						int itemFrom = itemPos + temp_eh.length();
						String itemText;
						if(temp_eh2.equals("")) {
							itemPos = itemAll.indexOf(temp_eh, itemFrom);
							if(itemPos != -1) {
								itemText = itemAll.substring(itemFrom, itemPos);
							} else {
								itemText = itemAll.substring(itemFrom);
								itemPos = -1;
							}
						} else {
							int findEnd = itemAll.indexOf(temp_eh2, itemFrom);
							if(findEnd == -1)
								break;
							itemText = itemAll.substring(itemFrom, findEnd);
							itemPos = itemAll.indexOf(temp_eh, findEnd + temp_eh2.length());
						}
						
						String afterHeader;
						// afterHeader is the text between the end of t16 (searched after t15) and
						// t17; an empty t15 or any missing marker gives an empty string.
						if(!temp_sh.equals("")) {
							int shPos = itemText.indexOf(temp_sh);
							if(shPos != -1) {
								int sh2Pos = itemText.indexOf(temp_sh2, shPos + temp_sh.length());
								if(sh2Pos != -1) {
									int shFrom = sh2Pos + temp_sh2.length();
									int sh3Pos = itemText.indexOf(temp_sh3, shFrom);
									if(sh3Pos != -1)
										afterHeader = itemText.substring(shFrom, sh3Pos);
									else
										afterHeader = "";
								} else
									afterHeader = "";
							} else
								afterHeader = "";
						} else
							afterHeader = "";
						
						int curPos;
						// A missing t6 token path skips only this item, because itemPos already
						// points at the next one.
						if(!temp_afh.equals("")) {
							curPos = skipTokens(itemText, temp_afh, 0);
							if(curPos == -1)
								continue;
						} else
							curPos = 0;
						
						// The title lies between t7 and t8. With no prf it is resolved against dm
						// as a link when dm is set; with prf it is only prefixed.
						int titlePos = itemText.indexOf(temp_fh, curPos);
						if(titlePos != -1) {
							int titleFrom = titlePos + temp_fh.length();
							int titleEnd = itemText.indexOf(temp_fh2, titleFrom);
							if(titleEnd != -1) {
								itemText.substring(titleFrom, titleEnd);
								String tt1val;
								if(temp_prf.equals("")) {
									tt1val = itemText.substring(titleFrom, titleEnd);
									if(!temp_dm.equals(""))
										tt1val = resolveUrl(tt1val, temp_dm);
								} else
									tt1val = temp_prf + itemText.substring(titleFrom, titleEnd);
								
								// The value is searched after the title end, after the t9 token
								// path when given, between t10 and t11; any miss drops the item
								// with no output.
								int valPos = titleEnd + temp_fh2.length();
								if(temp_afh2.equals("") || (valPos = skipTokens(itemText, temp_afh2, valPos)) != -1) {
									int stPos = itemText.indexOf(temp_stt, valPos);
									if(stPos != -1) {
										int valueFrom = stPos + temp_stt.length();
										int valueEnd = itemText.indexOf(temp_ent, valueFrom);
										if(valueEnd != -1) {
											String valueStr = itemText.substring(valueFrom, valueEnd);
											// The description starts after t11, then after the t12
											// token path and the t13 marker when they are given,
											// and ends at t14, or at the item end when t14 is
											// empty. A missing part gives an empty description
											// rather than dropping the item.
											int descFrom = temp_ent.length() + valueEnd;
											boolean hasDesc;
											if(!temp_fh3.equals("") && (descFrom = skipTokens(itemText, temp_fh3, descFrom)) == -1)
												hasDesc = false;
											else
												hasDesc = true;
											
											if(hasDesc && !temp_ph.equals("")) {
												descFrom = itemText.indexOf(temp_ph, descFrom);
												if(descFrom == -1)
													hasDesc = false;
												else
													descFrom += temp_ph.length();
											}
											
											int descEnd = valueEnd;
											if(hasDesc) {
												if(!temp_pe.equals("")) {
													descEnd = itemText.indexOf(temp_pe, descFrom);
													if(descEnd == -1)
														hasDesc = false;
												} else
													descEnd = itemText.length();
											}
											
											// The title is passed raw; the value and the
											// description are stripped of tags except bold.
											metacusInput(type_str, tt1val, stripTags(valueStr, true),
													hasDesc ? stripTags(itemText.substring(descFrom, descEnd), true) : "", afterHeader);
										}
									}
								}
							}
						}
					}
				}
			}
			curSea.close();
			dbb.close();
			
			if(curVar == 0)
				AppUtil.logMessage("empty total query : " + queryStr);
		} catch(SQLiteException e) {
			AppUtil.logMessage(e.getMessage());
		}
	}
	
	/**
	 * Drives the progress bar and moves page fullscreen views into a black container that becomes
	 * the content view.
	 */
	WebChromeClient wordChromeClient = new WebChromeClient() {
		FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Below 100 the bar is shown and set; at 100 it is hidden with INVISIBLE, which keeps
			// its space in the layout.
			if(progress < 100) {
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
			} else
				progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return(true);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// The page's view goes into a new black container that replaces mainLayout as the
			// content view; the callback is kept so onHideCustomView can tell WebView the view was
			// dismissed.
			mainLayout.setVisibility(View.GONE);

			fullscreenContainer = new FrameLayout(activity);
			fullscreenContainer.setLayoutParams(fullLayoutParams);
			fullscreenContainer.setBackgroundResource(R.color.black);
			view.setLayoutParams(fullLayoutParams);
			fullscreenContainer.addView(view);
			customView = view;
			
			customViewCallback = callback;
			
			fullscreenContainer.setVisibility(View.VISIBLE);
			setContentView(fullscreenContainer);
		}
		
		@Override
		public void onHideCustomView() {
			// Returns when no fullscreen view is showing, so a second call does nothing.
			if(customView == null)
				return;
			
			customView.setVisibility(View.GONE);
			fullscreenContainer.removeView(customView);
			customView = null;
			
			fullscreenContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			
			mainLayout.setVisibility(View.VISIBLE);
			setContentView(mainLayout);
		}
	};

	WebViewClient wordClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			AppUtil.logMessage("WebView : onPageFinished");
			
			// While GloseeCore waits on this view it gets the finished signal; otherwise the back
			// and forward buttons follow the view's history.
			if(glosee.isWaitingMetacus())
				glosee.onMetacusOk();
			else {
				backButton.setEnabled(wordWebView.canGoBack());
				forwardButton.setEnabled(wordWebView.canGoForward());
			}
		}
	};
	
	private void onSearch(String word, int selectedLang) {
		AppUtil.logMessage("searchOrURL = Search");
		
		// A cached text for the selected keyword in that language is searched at once. Otherwise
		// index 0 searches the word as given, and other languages go through modeTranslate, whose
		// arg dispatchMode does not read.
		if(languageCache.isSelectedLang(word) && languageCache.hasText(selectedLang))
			glosee.startSearch(languageCache.getText(selectedLang), selectedLang);
		else {
			if(selectedLang == 0)				// 한글이면, 한글로 문자조회
				loadModeWithArg(modeSearch, word);
			else						// 아니면 사전 검색 후 target language에서 코퍼스 추출
				loadModeWithArg(modeTranslate, word);
		}
	}
	
	private void loadMode(short mode) {
		loadModeWithArg(mode, "");
	}
	
	private void loadModeWithArg(final short mode, final String arg) {
		LoadingDialog.showLoading(activity);
		
		// When a run is active the flag is cleared, and a worker thread waits until nextHandler or
		// resultHandler sets metacusStopped and notifies. metacusStopped is reset first so an
		// earlier stop does not count, and the while loop covers a notify that comes before the
		// wait. The mode then runs back on the UI thread.
		if(metacusRunning) {
			metacusRunning = false;
			synchronized(metacusLock) {
				metacusStopped = false;
			}
			new Thread(new Runnable() {
				public void run() {
					synchronized(metacusLock) {
						try {
							while(!metacusStopped)
								metacusLock.wait();
						} catch(Exception e) {}
					}

					AppUtil.logMessage("waitWork - OK");
					runOnUiThread(new Runnable() {
						public void run() {
							dispatchMode(mode, arg);
						}
					});
				}}).start();
		} else
			dispatchMode(mode, arg);
	}
	
	private void loadTransKwd() {
		/// translate keyword
		if(lang == 0)
			glosee.startSearch(languageCache.getSelectedLang(), 0);
		else
		{
			// A translation page for the keyword loads in transWebView; transClient reacts to its
			// finish and, through transKwdHandler, runs SearchWord.transKwdScript.
			// METACUS.getTransKwd, when called, caches the text and starts the search.
			String langStr = currentLangCode();
			
			LoadingDialog.showLoading(activity);
			
			// Single-step mode: the first finished page is the one acted on.
			transTwoStep = false;
			transLoading = true;
			String targetURL = "http://translate.google.co.kr/m/translate?hl=ko#ko/" +
					langStr + "/" + languageCache.getSelectedLang();
			AppUtil.logMessage("transKwd - loadUrl : " + targetURL);
			transWebView.loadUrl(targetURL);
		}
	}
	
	private void dispatchMode(short mode, String arg) {
		AppUtil.logMessage("waitWorkParam=" + String.valueOf(mode));
		
		switch(mode) {
		case modeSearch:
			glosee.startSearch(arg, lang);
			break;
		case modeTranslate:
			if(languageCache.hasText(lang))
				glosee.startSearch(languageCache.getText(lang), lang);
			else {
				loadTransKwd();
			}
			break;
		// The page calls back into METACUS.wtr, which injects its own script on the UI thread.
		case modeWebTranslate:
			wordWebView.loadUrl("javascript:window.METACUS.wtr();");
			break;
		}
	}
	
	private void setSearchIcon(boolean visible) {
		homeButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		okButton.setImageResource(visible ? R.drawable.btn_find : R.drawable.btn_mic);
	}
	
	/**
	 * Exposed as window.METACUS, with one instance in each web view. JavascriptInterface methods
	 * run off the UI thread, so the ones that touch views post to it. html and lines belong to
	 * each instance, while tempItems is shared through the activity.
	 */
	public class MetacusBridge {
		private String html = "";
		private String[] lines = null;
		
		/**
		 * Created on the UI thread, so replaceTexts can load a script into the word view; takes
		 * the message's result string as html.
		 */
		public Handler handler_trans = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				AppUtil.logMessage("handler_trans - THE BEGINNING");
				
				Bundle bundle = msg.getData();
				html = bundle.getString("result");
				
				replaceTexts();
			}
		};
		
		@JavascriptInterface
		public void getTransKwd(String text) {
			// Caches the text for the current lang and starts the search 10 ms later through
			// searchHandler on the UI thread.
			languageCache.setText(text, lang);
			
			AppUtil.logMessage("getTransKwd result - " + text);
			
			searchHandler.sendEmptyMessageDelayed(0, 10);
		}
		
		@JavascriptInterface
		public void log(String text) {
			AppUtil.logMessage("METACUS.log : " + text);
		}
		
		@JavascriptInterface
		public void metacus_start() {}
		
		@JavascriptInterface
		public void metacus_more(String x) {}
		
		@JavascriptInterface
		public void temp_replace(String html)
		{
			// One entry per <div>…</div>, made of the text between the first and second </span>,
			// the third and fourth, and so on, trimmed: x</span>Y</span>z</span>W</span> gives YW.
			// A div with no closing tag ends the scan.
			tempItems = new ArrayList<String>();
			
			int start, end = 0, end2;
			String para, txt, ret;
			end2 = 0;
			
			while(true) {
				start = html.indexOf("<div>", end2);
				if(start == -1) break;
				end = html.indexOf("</div>", start);
				if(end == -1) break;
				
				para = html.substring(start + 5, end);
				end2 = end + 6;
				
				ret = "";
				// end is reused as the offset inside para.
				end = 0;
				
				while(true) {
					start = para.indexOf("</span>", end);
					if(start == -1) break;
					start += 7;
					
					end = para.indexOf("</span>", start);
					if(end == -1) break;
					
					txt = para.substring(start, end);
					
					ret += txt;
					
					end = end + 7;
				}
				
				tempItems.add(ret.trim());
			}
			
			// Bridge calls come on the bridge thread: the web view and the dialog want the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					runTempReplace();
					
					LoadingDialog.dismissLoading();
				}
			});
		}
		
		@JavascriptInterface
		public void mtcs_finish() {
			AppUtil.logMessage("METACUS.mtcs_finish");
			
			glosee.requestPrint();
		}
		
		@JavascriptInterface
		public void mtcs_put(String type, String title, String value, String desc) {
			AppUtil.logMessage("METACUS.mtcs_put : " + title);
			
			glosee.addItem(type, title, value, desc);
		}
		
		@JavascriptInterface
		public void savesrc(String filename, String src_text) {
			// Only a bare name reaches writeTextFile: null, empty, . and .., and names holding a
			// slash, a backslash or NUL are refused.
			if(!isPlainFileName(filename)) {
				AppUtil.logMessage("METACUS.savesrc : invalid file name");
				return;
			}
			AppUtil.writeTextFile(filename, src_text);
		}
		
		private boolean isPlainFileName(String filename) {
			if(filename == null || filename.equals("") || filename.equals(".") || filename.equals(".."))
				return(false);
			return(filename.indexOf('/') == -1 && filename.indexOf('\\') == -1 && filename.indexOf('\0') == -1);
		}
		
		@JavascriptInterface
		public void wtr() {
			AppUtil.logMessage("wtr - START");
			
			// Posted because WebView calls belong on the UI thread. The script walks the body's
			// text nodes depth-first, skipping script, noscript, style, option and textarea, trims
			// each after turning one special character into a space, and sends the non-empty ones
			// to getNodeTexts, each followed by a line holding $|.
			runOnUiThread(new Runnable() {
				public void run() {
					wordWebView.loadUrl("javascript:function isScript(name){name = name.toLowerCase();return " +
							"name == 'script' || name == 'noscript' || name == 'style' || name == 'option' || name == 'textarea';}function " +
							"dig_node(node){var ret = '';while(node != null){if(node.nodeName == '#text'){str = node.textContent;str = " +
							"str.replace(/\ue009/g, ' ').trim();if(str != '') ret += str + \"\\n$|\\n\"}else{if(!isScript(node.nodeName) " +
							"&& node.firstChild != null) ret += dig_node(node.firstChild);}node = node.nextSibling;}return ret;}" +
							"window.METACUS.getNodeTexts(dig_node(document.body.firstChild));");
				}
			});
			
			AppUtil.logMessage("wtr CLOSE");
		}
		
		@JavascriptInterface
		public String temprepl(int idx_)
		{
			// Past the end of tempItems the marker [empty] is returned, so extra text nodes get
			// that marker.
			if(idx_ < tempItems.size()) return(tempItems.get(idx_));
			return("[empty]");
		}
		
		@JavascriptInterface
		public void mtcs_err(String text) {
			AppUtil.logMessage("METACUS.mtcs_err : " + text);
			
			glosee.reportError(text);
		}
		
		@JavascriptInterface
		public String replacement(int idx_) {
			// Same lookup over lines, which replaceTexts fills.
			if(idx_ < lines.length) return(lines[idx_]);
			return("[empty]");
		}
		
		@JavascriptInterface
		public void src(String html) {}
		
		// keeps the first quoted string after every '[' and unescapes it
		private void stripQuotes() {
			// Strings before the first '[' are kept too. A backslash skips the next character, so
			// an escaped quote does not end a string, and backslash-r, backslash-n and
			// backslash-u0026 become the characters they stand for. [["Hi","x"],["Bye"]] gives
			// HiBye.
			int start = 0, inStr = 0;
			String xStr = "", xStr2;
			int dim = 0;
			boolean skip = true;
			for(int idx = 0; idx < html.length(); ++idx) {
				char ch = html.charAt(idx);
				switch(ch) {
				case '"':
					inStr = inStr ^ 1;
					if(inStr == 0) {
						if(skip) {
							xStr2 = html.substring(start, idx);
							xStr2 = xStr2.replace("\\r", "\r");
							xStr2 = xStr2.replace("\\n", "\n");
							xStr2 = xStr2.replace("\\u0026", "&");
							xStr += xStr2;
							
							skip = false;
						}
					} else
						start = idx + 1;
					break;
				case '[':
					if(inStr == 0) {
						++dim;
						skip = true;
					}
					break;
				case ']':
					if(inStr == 0)
						--dim;
					break;
				case '\\':
					++idx;
					break;
				}
			}
			
			html = xStr;
		}
		
		private void replaceTexts() {
			stripQuotes();
			
			// lines[i] later replaces the i-th non-empty text node of the word view through
			// replacement(i).
			lines = AppUtil.splitString(html, "\\n$ |\\n");
			
			// Same walk as in wtr; each collected node's text is replaced by index, so the order
			// of lines has to follow the order the texts were collected in.
			wordWebView.loadUrl("javascript:var arr_trans;var arr_cur;" +
					
					"function isScript(name){name = name.toLowerCase();return " +
					"name == 'script' || name == 'noscript' || name == 'style' || name == 'option' || name == 'textarea';}" +

					"function trans_node(){arr_trans = new Array();arr_cur = 0;get_trans_nodes(document.body.firstChild);var range = document.createRange();" +
					"for(i = 0; i < arr_trans.length; i++){node = arr_trans[i];range.setStart(node, 0);range.setEnd(node, node.length);range.deleteContents();" +
					"range.insertNode(document.createTextNode(window.METACUS.replacement(i)));}}" +
					
					"function get_trans_nodes(node){while(node != null){if(node.nodeName == '#text'){str = node.textContent;str = " +
					"str.replace(/\ue009/g, ' ').trim();if(str != ''){arr_trans[arr_cur++] = node;}}else{if(!isScript(node.nodeName) " +
					"&& node.firstChild != null) get_trans_nodes(node.firstChild);}node = node.nextSibling;}}trans_node();" +
					
					"");
			
			AppUtil.logMessage("replaceTexts - FINISH");
		}
		
		private void runTempReplace()
		{
			// tempItems is set by temp_replace just before this is posted.
			AppUtil.logMessage("temp_replace_text - start ; " + String.valueOf(tempItems.size()));
			
			// Same replacement script, reading from temprepl instead.
			wordWebView.loadUrl("javascript:var arr_trans;var arr_cur;" +
					
					"function isScript(name){name = name.toLowerCase();return " +
					"name == 'script' || name == 'noscript' || name == 'style' || name == 'option' || name == 'textarea';}" +

					"function trans_node(){arr_trans = new Array();arr_cur = 0;get_trans_nodes(document.body.firstChild);var range = document.createRange();" +
					"for(i = 0; i < arr_trans.length; i++){node = arr_trans[i];range.setStart(node, 0);range.setEnd(node, node.length);range.deleteContents();" +
					"range.insertNode(document.createTextNode(window.METACUS.temprepl(i)));}}" +
					
					"function get_trans_nodes(node){while(node != null){if(node.nodeName == '#text'){str = node.textContent;str = " +
					"str.replace(/\ue009/g, ' ').trim();if(str != ''){arr_trans[arr_cur++] = node;}}else{if(!isScript(node.nodeName) " +
					"&& node.firstChild != null) get_trans_nodes(node.firstChild);}node = node.nextSibling;}}trans_node();" +
					
					"");
		}
	}
	
	/**
	 * GloseeCore's own loads come first; otherwise only a pending translation load is acted on. In
	 * single-step mode the keyword script runs 1 s after the finish, and in two-step mode the
	 * second finished page sends its HTML to temp_replace.
	 */
	WebViewClient transClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			AppUtil.logMessage("HiddenWebView - onPageFinished");
			
			if(glosee.isWebLoading()) {
				AppUtil.logMessage(" - glosee is waiting");
				
				glosee.onWebOk();
			} else {
				if(!transLoading)
					return;
				
				if(!transTwoStep) {
					transLoading = false;
					transKwdHandler.sendEmptyMessageDelayed(1, 1000);
				} else {
					// transStepCount counts finished loads, and only the value 2 triggers the HTML
					// read.
					++transStepCount;
					
					if(transStepCount == 2) {
						AppUtil.logMessage("webtrans result start");
						
						transLoading = false;
						transWebView.loadUrl("javascript:window.METACUS.temp_replace(document.body.innerHTML);");
					}
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing the flag makes a later nextHandler or resultHandler message finish instead of
		// going on; the web views are then destroyed and the database closed.
		if(metacusRunning)
			metacusRunning = false;
		
		LoadingDialog.dismissLoading();
		wordWebView.destroy();
		transWebView.destroy();
		
		if(db != null)
			db.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
		// Only request 52 with an OK result is handled, read as speech results; a missing list
		// makes toArray throw and the result is dropped. Picking an entry fills the edit box and
		// focuses it, which switches OK to search through the focus listener.
		if(requestCode == 52 && resultCode == RESULT_OK)
		{
			final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			final String[] voiceStr;
			try {
				voiceStr = results.toArray(new String[results.size()]);
			} catch(Exception e) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.msg_speech_input).setItems(voiceStr, new
				DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						searchEdit.setText(voiceStr[which]);
						searchEdit.requestFocus();
					}
				});
			builder.create().show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves fullscreen, and only then stops any run and leaves.
		if(customView != null) {
			wordChromeClient.onHideCustomView();
			return;
		}
		
		if(metacusRunning)
			metacusRunning = false;
		
		super.onBackPressed();
	}

	private void setInterpretVisible(boolean visible) {
		((LinearLayout)findViewById(R.id.loInterpretor))
			.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		interpretVisible = visible;
	}

	private void postNext() {
		// Posts one run step to nextHandler on the UI thread, so worker threads can call it.
		nextHandler.sendEmptyMessage(0);
	}
	
	private void toggleKeepIndex() {
		// Flips keepIndex, so later steps either keep reading the same offset or go back to
		// advancing until it is flipped again; startMetacusThread calls it when building a URL
		// fails.
		keepIndex = !keepIndex;
		postNext();
	}

	/**
	 * Applies the expression to curpage strictly left to right with no precedence and integer
	 * division. Each number uses the non-digit just before it, a space included; a number after no
	 * operator or an unknown one is ignored. For curpage 3, *10+1 gives 3*10=30, then 31, and
	 * plain 5 gives 3. An empty expression returns curpage.
	 */
	public int pageCalc(int curpage, String pageCalc) {
		if(!pageCalc.equals("")) {
			AppUtil.logMessage("pageCalc ; " + pageCalc);
			
			int ret = curpage, len = pageCalc.length();
			char pre = ' ';
			char ch;
			String str = "";
			int dim = 0;
			
			for(int idx = 0; idx < len; ++idx) {
				ch = pageCalc.charAt(idx);
				if('0' <= ch && ch <= '9') {
					str += ch;
					AppUtil.logMessage(String.format("+%c => %s", ch, str));
					++dim;
				} else {
					// A number ends at the first non-digit, which becomes the pending operator for
					// the next number.
					if(dim != 0) {
						int val = Integer.valueOf(str);
						switch(pre) {
						case '+':
							ret += val;
							break;
						case '-':
							ret -= val;
							break;
						case '*':
							ret *= val;
							break;
						case '/':
							ret /= val;
							break;
						}
						AppUtil.logMessage(String.format("%s -> %d, %c => %d", str, val, pre, ret));
					}
					str = "";
					dim = 0;
					pre = ch;
				}
			}
			
			// The last number is applied after the loop, since no non-digit follows it.
			int val = Integer.valueOf(str);
			switch(pre) {
			case '+':
				ret += val;
				break;
			case '-':
				ret -= val;
				break;
			case '*':
				ret *= val;
				break;
			case '/':
				ret /= val;
				break;
			}
			AppUtil.logMessage(String.format("last ; %s -> %d, %c => %d", str, val, pre, ret));
			
			return(ret);
		}
		
		return(curpage);
	}

	// returns the start of the tag closing endStr at the current nesting level, or -1
	public int findTagEnd(String text, int curPos, String endStr) {
		// depth counts nested opening tags of the same name, and a closing tag of that name at
		// depth 0 is the answer. Names are read from tag characters after '<' and compared without
		// case once a leading '/' is dropped. From inside a div, a<div>b</div>c</div> returns the
		// second </div>.
		boolean tag = false, parameter = false;
		String tmp = "";
		int tagStart = -1, curAll = 0;
		
		char ch;
		
		AppUtil.logMessage("findTagEnd : " + String.format("%d - %s", curPos, endStr));
		
		while(curPos < text.length()) {
			ch = text.charAt(curPos);
			if(tag) {
				if(parameter) {
					if(isTagChar(ch))
						tmp += String.valueOf(ch);
					else {
						if(!tmp.equals("")) {
							boolean tagClose = tmp.charAt(0) == '/';
							if(tagClose)
								tmp = tmp.substring(1);

							if(tmp.equalsIgnoreCase(endStr)) {
								if(tagClose) {
									if(curAll == 0)
										return(tagStart);
									--curAll;
								} else
									++curAll;
							}
						}
						
						parameter = false;
					}
				}
				
				if(ch == '>')
					tag = false;
			} else if(ch == '<') {
				tagStart = curPos;
				
				tag = true;
				parameter = true;
				tmp = "";
			}
			
			++curPos;
		}
		
		return(-1);
	}
	
	// finds the '|'-separated tokens one after another; returns the position after the last one, or -1
	public int skipTokens(String text, String expr, int curx) {
		// For text xaYb! and a|b from 0: a is found at 1, giving 2, then b at 3, giving 4. An
		// empty expression returns curx unchanged.
		int tx = curx;
		StringTokenizer tk = new StringTokenizer(expr, "|");
		String tmp;
		
		while(tk.hasMoreTokens()) {
			tmp = tk.nextToken();
			tx = text.indexOf(tmp, tx);
			if(tx == -1)
				return(-1);
			tx += tmp.length();
		}
		
		return(tx);
	}
	
    /**
     * Replaces text from x up to y with replace, and an x of 0 or below keeps no prefix: abcdef,
     * 1, 3, X gives aXdef.
     */
    public String replaceRange(String text, int x, int y, String replace) {
		String ret;
		if(x > 0)
			ret = text.substring(0, x) + replace + text.substring(y);
		else
			ret = replace + text.substring(y);
		
		return(ret);
    }
    
    public String resolveUrl(String urlt, String url)
    {
    	int curPos;
    	String tmp;
    	char ch_1;
    	
    	curPos = urlt.indexOf("/");
    	if(curPos <= 0 || urlt.charAt(curPos - 1) != ':') {
        	ch_1 = urlt.charAt(0);
        	if(ch_1 == '?')
        		urlt = url + urlt;
        	else {
            	tmp = url.substring(0, url.lastIndexOf("/") + 1);
            	if(ch_1 == '/')
            		urlt = tmp + urlt.substring(1);
            	else
            		urlt = tmp + urlt;
        	}
    	}
    	return(urlt);
    }
    
    // removes tags; with only_simple_tags, em/strong become b and b tags are kept
    public String stripTags(String content, boolean only_simple_tags) {
    	// Edits the string while scanning. A cut tag sets ii back so the scan resumes at the text
    	// that follows it; em and strong become <b> or </b> with ii moved to the new '>'. Only
    	// lowercase b is kept, and without the flag every tag is cut. a<em>B</em><i>c</i> gives
    	// a<b>B</b>c, and a '<' with no '>' stays.
    	int inTag = 0;
    	int inName = 0;
    	int tmpStart = -1;
    	String tmp = "";
    	String tag_name;
    	String html_tmp = content;
    	char ch;
    	int ii;
    	boolean bChk;
    	boolean is_end_tag;
    	
    	for(ii = 0; ii < html_tmp.length(); ++ii) {
    		ch = html_tmp.charAt(ii);
    		if(inTag != 0) {
    			if(ch == '>') {
    				is_end_tag = tmp.length() > 0 && tmp.charAt(0) == '/';
    				tag_name = is_end_tag ? tmp.substring(1) : tmp;
    				
    				if(only_simple_tags) {
    					if(tag_name.equalsIgnoreCase("em")
    							|| tag_name.equalsIgnoreCase("strong")) {
    						
    						if(is_end_tag) {
    							html_tmp = replaceRange(html_tmp, tmpStart, ii + 1, "</b>");
    							ii = tmpStart + 3;
    						} else {
    							html_tmp = replaceRange(html_tmp, tmpStart, ii + 1, "<b>");
    							ii = tmpStart + 2;
    						}
    						
    						bChk = false;
    					} else if(!tag_name.equals("b"))
    						bChk = true;
    					else
    						bChk = false;
    				} else
    					bChk = true;
    				
    				if(bChk) {
						html_tmp = replaceRange(html_tmp, tmpStart, ii + 1, "");
						ii = tmpStart - 1;
    				}
    				
    				inTag = 0;
    			} else if(inName != 0)
    				if(isTagChar(ch))
    					tmp += String.valueOf(ch);
    				else
    					inName = 0;
    		} else if(ch == '<') {
    			tmpStart = ii;
    			tmp = "";
    			inTag = 1;
    			inName = 1;
    		}
    	}
    	
    	return(html_tmp.trim());
    }
    
    /**
     * Calls the page's metacus_input with type, title, value, description and header as
     * single-quoted arguments, passing the last four through escapeJsString; it has to run on the
     * UI thread.
     */
    public void metacusInput(String type, String tt1val, String valueStr, String p_text, String afterHeader) {
    	wordWebView.loadUrl("javascript:metacus_input('" + type + "', '" +
				AppUtil.escapeJsString(tt1val) + "', " + "'" +
				AppUtil.escapeJsString(valueStr) + "', " + "'" +
				AppUtil.escapeJsString(p_text) + "', " + 
				"'" + AppUtil.escapeJsString(afterHeader) + "')");
    }
    
    /**
     * The thread builds the item URL from urlTemplate: [KWD] becomes the UTF-8 URL-encoded text
     * for lang, and [PAGE] the pageCalc result for pageIndex, or nothing when no expression is
     * set; the URL is logged. If building throws, keepIndex is flipped and the next step is
     * posted.
     */
    public void startMetacusThread(final boolean starts) {
    	AppUtil.logMessage("metacus_start1 ------------- start ");
    	
    	Thread t = new Thread(new Runnable() {
    		public void run() {
    			try {
    				AppUtil.logMessage("URL : " + urlTemplate.replace("[KWD]", URLEncoder.encode(languageCache.getText(lang), "UTF-8"))
    					.replace("[PAGE]", !pageCalcExpr.equals("") ? String.valueOf(pageCalc(pageIndex, pageCalcExpr)) : ""));
    			} catch(Exception e) {
	 				AppUtil.logError("metacus_start1;Exception", e);
	 				
	 				toggleKeepIndex();
	 			}
    		}
    	});
    	
   	 	// A daemon thread does not keep the process alive.
   	 	t.setDaemon(true);
   	 	t.start();
    }
    
    /**
     * Letters, '!', '-' and '/' make up a tag name here; a digit ends the name, so h1 reads as h.
     */
    public boolean isTagChar(char ch) {
		return(ch == '!' || ch == '-' || ch == '/' || 'A' <= ch && ch <= 'Z' || 'a' <= ch && ch <= 'z');
    }
	
	private void runTransKwdScript() {
		// Runs SearchWord's keyword script in the translation view.
		transWebView.loadUrl("javascript:" + SearchWord.transKwdScript);
	}
	
	////////////////////
	// Event Handlers //
	////////////////////
	
	public Handler nextHandler = new Handler() {
		// One step of a run over the lang-filtered total_total list; currentIndex is used as a
		// LIMIT offset, so at most one row is read.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

    		// lastval stays true when the run ends here (no row at this offset, the flag cleared
    		// or a query error) and is set false when another step is still to come.
    		boolean lastval = true;
    		String add_query;
    		
    		AppUtil.logMessage("metacus - next ; lang=" + String.valueOf(lang));
    		
    		try {
    			add_query = moreOnly ? "AND more='y'" : "";
    			
    			Cursor cur;
    			int curIndex;
    			
    			// Unless keepIndex holds, each step moves to the next offset; from -1 the first
    			// step reads offset 0.
    			if(!keepIndex)
    				++currentIndex;
    			curIndex = currentIndex;
    			cur = db.rawQuery("SELECT tt1, no, bh, pagecalc FROM total_total WHERE " +
    					String.format("lang=%d %s ORDER BY no LIMIT %d, 1", lang, add_query, curIndex), null);
    			while(cur.moveToNext()) {
    				itemNo = cur.getInt(1);
    				// With moreOnly, an item with no pattern row of resultType is skipped by
    				// posting the next step; the one-row cursor then has no more rows, so the loop
    				// ends.
    				if(moreOnly) {
    					Cursor vcur = db.rawQuery("SELECT idx FROM total_total_t WHERE " +
    						String.format("no=%d AND type='%s'", itemNo, resultType) + " LIMIT 1", null);
    					int cnt = vcur.getCount();
    					vcur.close();
    					
    					if(cnt == 0) {
    						// the cursor holds this one item: go on to the next one
    						lastval = false;
    						postNext();
    						continue;
    					}
    				}
    				
    				urlTemplate = cur.getString(0);
			    	pageCalcExpr = cur.getString(3);
    				
    				AppUtil.logMessage("metacus START : " + String.format("%d ; %d = %s", lang, currentIndex, urlTemplate));
    				
    				// The flag is tested before and after starting the thread; while it holds,
    				// finishing is left to a later nextHandler or resultHandler message.
    				if(metacusRunning) {
    					startMetacusThread(cur.getString(2).equals("y"));
    					if(metacusRunning) {
    						lastval = false;
    						continue;
    					}
    				}
    				AppUtil.logMessage("metacus - STOP");
    				break;
    			}
    			cur.close();
    		} catch(SQLiteException e) {
    			AppUtil.logMessage("handler_metacus ; " + e.getMessage());
    		}
    		if(!lastval) return;

			// Finishing runs the page's metacus_finish, closes the dialog, clears the flag and
			// releases a waiter in loadModeWithArg through metacusStopped.
			AppUtil.logMessage("metacus - finish");
			wordWebView.loadUrl("javascript:metacus_finish();");
			
			LoadingDialog.dismissLoading();
			
			metacusRunning = false;
			
			synchronized(metacusLock) {
				AppUtil.logMessage("event.notify()");
				metacusStopped = true;
				metacusLock.notify();
			}
		}
	};
	
	public Handler transKwdHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtil.logMessage("mhGetTransKwd before - " + languageCache.getSelectedLang());
			
			runTransKwdScript();
		}
	};
	
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the UI thread, so getTransKwd can start a search from the bridge thread.
			glosee.startSearch(languageCache.getText(lang), lang);
		}
	};
	
	public Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtil.logMessage("metacus-result handler");
			
			// A stopped run drops the page and releases a waiter in loadModeWithArg instead of
			// extracting.
			if(!metacusRunning) {
				AppUtil.logMessage("metacus - STOP");
				
				synchronized(metacusLock) {
					AppUtil.logMessage("event.notify()");
					metacusStopped = true;
					metacusLock.notify();
				}
				
				return;
			}

    		Bundle bundle = msg.getData();
    		String result = bundle.getString("result");
    		// The raw page is saved under its item number only for saveSourceLang, before
    		// extraction; each result then moves the run on by one step.
    		if(saveSource && saveSourceLang == lang) {
    			AppUtil.logMessage("Save Source : " + String.valueOf(lang));
    			AppUtil.writeTextFile("metacus_src_#" + String.valueOf(itemNo), result);
    		}
    		extractItems(result);
    		
    		LoadingDialog.dismissLoading();
    		
    		postNext();
			return;
		}
	};
}
