/*
 * Runs a situation search screen that posts the place and action inputs from a background thread
 * to a remote form endpoint. The HTML reply comes back through resultHandler on the main thread
 * and fills the WebView. Each non-empty search is first stored in corpus_search under part 1, and
 * the history list is rebuilt from that table, highest idx first. resultShown switches between the
 * input and history layout and the result view; both Back and the page's JavaScript bridge return
 * to the inputs. A keyword passed in the launching intent is searched at once.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SearchSit extends Activity implements OnTouchListener {
	private Activity activity = this;
	
	private LinearLayout layoutEmpty = null;
	private LinearLayout itemLayout = null;
	private EditText placeInput = null;
	private EditText doInput = null;
	private Button btnDelete = null;
	private ListView listView = null;
	private TextView messageText = null;
	private TextView infoText = null;
	private ImageButton btnSearch = null;
	private ImageButton btnSearchAlt = null;
	private WebView webView = null;
	/**
	 * True while the WebView result is displayed; onBackPressed uses it to return to the inputs
	 * instead of leaving the screen.
	 */
	private boolean resultShown = false;
	/**
	 * Non-null only while a wait dialog is up, so showProgress never stacks a second one.
	 */
	private ProgressDialog progressDialog = null;
	private ConfigDatabase db = null;
	
	
	private TextToSpeech tts = null;
	private Handler mainHandler = new Handler();
	
	/* Init OnInitListener for TTS */
	private OnInitListener ttsInitListener =
		new TextToSpeech.OnInitListener() {
			// Sets US English once the engine is ready; on failure nothing is configured here, and
			// ttsVoice sets the language again before speaking.
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.US);
				}
				return;
			}
	};
	
	private void showProgress() {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.msg_waiting));
	}
	
	/**
	 * Copies a history row back into the two inputs; the item is the map built by loadHistory,
	 * with text1 as the place and text2 as the action.
	 */
	private void loadHistoryItem(int index) {
		@SuppressWarnings("unchecked")
		HashMap<String,String> hash = (HashMap<String,String>)listView.getItemAtPosition(index);
		
		placeInput.setText(hash.get("text1"));
		doInput.setText(hash.get("text2"));
		
		placeInput.requestFocus();
	}
	
	private OnClickListener searchClickListener = new OnClickListener() {
		public void onClick(View v) {
			String sPlace = placeInput.getText().toString().trim();
			String sWhat = doInput.getText().toString().trim();

			// A search needs at least one of the two fields; with both empty the user is told so
			// and the keyboard reopens on the action field.
			if (sPlace.equals("") && sWhat.equals("")) {
				AppUtil.showToastResource(activity, R.string.msg_search_empty_kwd);
				AppUtil.showKeyboard(activity, doInput);
			} else {
				// Saving before the request means the history list already includes this pair
				// while the result loads.
				saveSearch(sPlace, sWhat, true);
				AppUtil.hideKeyboard(activity, doInput);
				AppUtil.logMessage("search : situation");
				requestSearch("situation", sPlace, sWhat, resultHandler);
			}
		}
	};
	
	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean bHandled = false;

			// Only the keyboard's search action is consumed; it goes through the search button's
			// handler, so both paths validate and save the same way.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				btnSearch.performClick();
				bHandled = true;
			}
			
			return bHandled;
		}
	};
	
	public void mOnClick(View v) {
		AppUtil.hideKeyboard(activity, v);
	}
	
	/**
	 * Receives the worker's result on the main thread: an empty string means no hits, the literal
	 * ERROR means the request failed, and anything else is loaded as an HTML page.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgress();
			Bundle strBundle = msg.getData();
			String sResult = strBundle.getString("result");

			if (sResult.equals("")) {
				AppUtil.showToastResource(activity, R.string.msg_search_empty);
			} else if (sResult.equals("ERROR")) {
				AppUtil.showToastResource(activity, R.string.msg_inet_fail);
			} else {
				webView.clearHistory();
				// Loaded as UTF-8 HTML with an empty base URL, then scrolled to the top so each
				// new result starts at its beginning.
				webView.loadDataWithBaseURL("", sResult, "text/html", "UTF-8", null);
				webView.scrollTo(0, 0);

				showResult(true);
				
				System.gc();
			}
		}
	};
	
	/**
	 * sResult starts as ERROR, so any exception in encoding or posting reaches the handler as a
	 * failure. Both keywords are URL-encoded as UTF-8 and sent as kwd and kwd2 with key set to
	 * corpus_ plus sKey; for example, situation becomes corpus_situation.
	 */
	private void requestSearch(final String sKey, final String sKwd1, final String sKwd2, final Handler handler) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String sResult = "ERROR";
				
				try {
					Log.d("ORIORI", "search : " + sKey);
					sResult = AppUtil.postFormLines("http://service.example/mobile/corpusj/get.php", 
						"key=corpus_" + sKey + "&kwd=" + URLEncoder.encode(sKwd1,"utf-8") +
						"&kwd2=" + URLEncoder.encode(sKwd2,"utf-8"));
				} catch(Exception e) {}
				
				Message msg = handler.obtainMessage();
				Bundle strBundle = new Bundle();
				strBundle.putString("result", sResult);
				msg.setData(strBundle);
				handler.sendMessage(msg);
			}
		});
		
		// The wait dialog is shown before the thread starts; the worker always sends exactly one
		// message, and resultHandler hides the dialog.
		showProgress();
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Inserts the pair only when no row with part 1 and the same texts exists. Quotes are escaped
	 * through AppUtil.escapeSqlQuote before the values are spliced into SQL.
	 */
	private void saveSearch(String sPlace, String sWhat, boolean bReload) {
		if (db == null)
			return;
		
		String sPlace2 = AppUtil.escapeSqlQuote(sPlace);
		String sWhat2 = AppUtil.escapeSqlQuote(sWhat);
		// With part filled in as 1, the statement reads SELECT idx FROM corpus_search WHERE part=1
		// AND text1 LIKE '...' AND text2 LIKE '...' LIMIT 1.
		String where = String.format("%d AND text1 LIKE '%s' AND text2 LIKE '%s' LIMIT 1", 1, sPlace2, sWhat2);
		String query = "SELECT idx FROM corpus_search WHERE part=" + where;
		try {
			Cursor cursor = db.query(query);
			int count = cursor.getCount();
			cursor.close();
			if (count==0) { // 신규라면
				query = "INSERT INTO corpus_search (part,text1,text2,lastdate) VALUES " +
					String.format("(%d,'%s','%s','')", 1, sPlace2, sWhat2);
				db.execSql(query);
			}
		} catch (Exception e) {
		}
		
		if (bReload) {
			loadHistory(true);
		}
	}
	
	/**
	 * true shows the empty-history message and hides the list; false does the reverse.
	 */
	private void setListVisible(boolean b) {
		messageText.setVisibility(b ? View.VISIBLE : View.GONE);
		listView.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Without a database the empty state is shown. With bReload false nothing is reread, which
	 * keeps the current list. Otherwise rows of part 1 are read in descending idx order into maps
	 * keyed text1 and text2, and the delete button is visible only when at least one row exists.
	 */
	private void loadHistory(boolean bReload) {
		if (db == null) {
			setListVisible(true);
			btnDelete.setVisibility(View.INVISIBLE);
			return;
		}
		
		if (!bReload)
			return;
		
		String sDicType = String.format("%d", 1);
		String sQuery = "SELECT text1,text2 FROM corpus_search WHERE part=" + sDicType +
			" ORDER BY "
			+ "idx DESC";
		
		Cursor cursor = db.query(sQuery);
		if (cursor.getCount() == 0) {
			cursor.close();
			
			setListVisible(true);
			btnDelete.setVisibility(View.INVISIBLE);
		} else {
			ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
			
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("text1", cursor.getString(0));
				map.put("text2", cursor.getString(1));
				arrayList.add(map);
			}
			cursor.close();
			
			HistoryAdapter aryAdapter = new HistoryAdapter(activity, arrayList);
			listView.setAdapter(aryAdapter);
			
			setListVisible(false);
			btnDelete.setVisibility(View.VISIBLE);

			System.gc();
		}
	}
	
	// create ListView adapter
	private class HistoryAdapter extends BaseAdapter {
		/**
		 * Backs the history list with the maps from loadHistory; getItem returns the map itself,
		 * which loadHistoryItem casts back.
		 */
		Context context;
		ArrayList<HashMap<String, String>> items;
		LayoutInflater inflater;

		public HistoryAdapter(Context context, ArrayList<HashMap<String,String>> items) {
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position and convertView is not reused, so a field
			// hidden in one row never carries over to another.
			View view = inflater.inflate(R.layout.listview_search_sit, parent, false);

			TextView textView01 = (TextView)view.findViewById(R.id.text01);
			TextView textView02 = (TextView)view.findViewById(R.id.text02);
			
			@SuppressWarnings("unchecked")
			HashMap<String, String> hash = (HashMap<String, String>)getItem(position);
			
			String text1 = hash.get("text1");
			// An empty place or action hides its line, so a search with only one keyword shows a
			// single line.
			if (text1.equals("")) {
				textView01.setVisibility(View.GONE);
			} else {
				textView01.setText(text1);
			}
			
			String text2 = hash.get("text2");
			if (text2.equals("")) {
				textView02.setVisibility(View.GONE);
			} else {
				textView02.setText(text2);
			}
			
			return view;
		}

	}
	
	@Override
	public void onBackPressed() {
		// While a result is shown, Back returns to the input screen instead of closing the
		// activity.
		if (resultShown) {
			showResult(false);
		} else {
			super.onBackPressed();
		}
	}
	
	private void bindViews() {
		itemLayout = (LinearLayout)findViewById(R.id.layoutItem);
		messageText = (TextView)findViewById(R.id.textMsg);
		
		btnSearch = (ImageButton)findViewById(R.id.btnOK1);
		btnSearchAlt = (ImageButton)findViewById(R.id.btnOK2);
		
		placeInput = (EditText)findViewById(R.id.edtPlace);
		doInput = (EditText)findViewById(R.id.edtDo);
		
		infoText = (TextView)findViewById(R.id.txt1);

		btnDelete = (Button)findViewById(R.id.btnDelete);
		
		listView = (ListView)findViewById(R.id.listItem);
		webView = (WebView)findViewById(R.id.webSit);
		
		placeInput.setHintTextColor(0xffaa0000);
		placeInput.setOnEditorActionListener(editorActionListener);

		doInput.setHintTextColor(0xffaa0000);
		doInput.setOnEditorActionListener(editorActionListener);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Picking an item fills the inputs directly when both are empty; otherwise the
				// user must confirm overwriting what they typed.
				if (inputsEmpty()) {
					loadHistoryItem(position);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name).setMessage(R.string.q_search_text_overwrite)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								loadHistoryItem(position);
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				}
			}
		});

		// The bridge added next exposes WebBridge to page scripts under the name android, and this
		// activity's touch listener never consumes WebView touches.
		AppUtil.configureWebView(webView);
		
		// 자바스크립트 인터페이스 설정
		webView.addJavascriptInterface(new WebBridge(), "android");
		webView.setOnTouchListener(this);
	}
	
	private void bindListeners() {
		btnSearch.setOnClickListener(searchClickListener);
		btnSearchAlt.setOnClickListener(searchClickListener);
		
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.app_name).setMessage("정말로 이용기록을 모두 삭제하시겠습니까?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							clearHistory();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		});
	}
	
	private void focusPlaceInput() {
		placeInput.requestFocus();
	}

	/**
	 * Removes every history row of part 1, then rereads the table, which shows the empty-history
	 * message and hides the delete button.
	 */
	private void clearHistory() {
		if (db == null)
			return;
		
		String sDicType = String.format("%d", 1);
		String query = "DELETE FROM corpus_search WHERE part=" + sDicType;
		try {
			db.execSql(query);
		} catch (Exception e) {
		}
		
		loadHistory(true);
	}

	/**
	 * Records the state in resultShown. Hiding the result refocuses the place input and calls
	 * loadHistory(false), which rereads nothing, so the list keeps what the last save or clear
	 * produced.
	 */
	private void showResult(boolean b) {
		resultShown = b;
		
		if (!b)
			focusPlaceInput();

		if (b) {
			itemLayout.setVisibility(View.GONE);
			infoText.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		} else {
			loadHistory(false);
			itemLayout.setVisibility(View.VISIBLE);
			infoText.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Checks the action field only when the place field is blank, so the result is true only if
	 * both trimmed fields are empty.
	 */
	private boolean inputsEmpty() {
		String text = placeInput.getText().toString().trim();
		boolean bEmpty = text.equals("");
		
		if (bEmpty) {
			text = doInput.getText().toString().trim();
			bEmpty = text.equals("");
		}
		
		return bEmpty;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_sit);
		
		AppUtil.keepScreenOn(activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The database opens before bindViews and loadHistory read db, and createTables is called
		// on every screen start, not only from ConfigDbHelper.onCreate.
		db = new ConfigDatabase(activity);
		AppUtil.createTables(db.database);

		bindViews();
		bindListeners();
		
		tts = new TextToSpeech(this, ttsInitListener);
		
		loadHistory(true);
		
		// The launching intent must carry extras with a kwd string. A non-empty keyword goes into
		// the action field, the keyboard stays hidden, and the search runs at once through the
		// button's click handler.
		Bundle bundle = getIntent().getExtras();
		String sKwd = bundle.getString("kwd").trim();
		if (!sKwd.equals("")) {
			AppUtil.logMessage("kwd ; " + sKwd);
			doInput.setText(sKwd);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			btnSearch.performClick();
		}
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();

		// Dismisses the wait dialog, closes the connection, then stops and shuts down the speech
		// engine; nulling tts lets a late ttsVoice post see that the screen is gone.
		hideProgress();
		db.close();

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
    }

	
	// 자바스크립트 인터페이스 설정
	private class WebBridge {
		/**
		 * Page scripts call these methods off the main thread, so each one posts its work to
		 * mainHandler, which was created on the main thread with the activity.
		 */
		@JavascriptInterface
		public void goSearchHome() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] goSearchHome()");
					onBackPressed();
				}
			});
		}
		
		@JavascriptInterface
		public void goSearchHomeTab(int i) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] goSearchHomeTab()");
					showResult(false);
				}
			});
		}
		
		@JavascriptInterface
		public void moveTab(final int index) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] moveTab() >>> "+ index);
					
				}
			});
		}
		
		@JavascriptInterface
		public void phoneCall(final String str, final boolean confirm) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] phoneCall()");
					AppUtil.placeCall(activity, str, confirm);
				}
			});
		}
		
		@JavascriptInterface
		public void ttsVoice(final String str, final String strCountry) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					AppUtil.logMessage("[androidWebViewBridge] ttsVoice :: " + strCountry + " >>> " + str );
					if (tts == null) return; // the screen was destroyed
					tts.setLanguage(Locale.US);
					tts.speak(str, TextToSpeech.QUEUE_FLUSH, null); // 이전 동작 제거
				}
			});
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	
	
}
