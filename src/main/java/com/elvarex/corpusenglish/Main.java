/*
 * Runs the app's start screen: it copies a bundled asset over the local database file, opens that
 * file, and asks a server on a background thread for version, access and content settings. The
 * server reply is parsed off the main thread, and results come back to the UI through two handlers
 * that show access or update dialogs, some of which close the screen. The three search pages
 * (expression, word, situation) share one keyword: switching pages or picking a voice result
 * writes the same text into all three edit boxes. The current page, tab and input language live in
 * fields that the listeners, page switching and search launch all read and change.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

public class Main extends AppCompatActivity {
    final Activity activity = this;
    /**
     * Endpoint that requestInit posts the form to; timeoutMillis is declared beside it.
     */
    final String initUrl = "http://api-server.example/app/init.php";
    final int timeoutMillis = 7000;
    private ConfigDatabase dataHelper;
    /**
     * Stays null if opening the file in onCreate fails; onDestroy checks for that before closing.
     */
    private SQLiteDatabase database = null; 
    
    // UI
    FrameLayout searchFrame = null;
    LinearLayout expLayout = null, wordLayout = null, sitLayout = null, menuFrame = null, ocwFrame = null;
    Button tab1Button = null, tab2Button = null;
    EditText expEdit = null, wordEdit = null, sitEdit = null;
    ImageButton expSearchButton = null, wordSearchButton = null, sitSearchButton = null, subMenuButton = null;
    ImageView bannerView;
    /**
     * True means Korean input: voice input uses the Korean locale and the language buttons show
     * the Korean label. The text watcher and the language buttons flip it.
     */
    private boolean korean = true;
    /**
     * Finger position at ACTION_DOWN on the search frame, compared at ACTION_UP to detect a
     * horizontal swipe.
     */
    private float touchDownX, touchDownY;
    /**
     * Visible search page, 1 to 3: 1 is the expression layout, 2 the word layout, 3 the situation
     * layout (see getPageView and getCurrentEdit).
     */
    short currentPage = 1;
    /**
     * Selected tab, 1 or 2, as set by selectTab.
     */
    short currentTab = 1;
    
    /**
     * Progress of the hidden tap sequence that onSecretTap tracks; secretMiddle is only ever
     * cleared.
     */
    private boolean secretStarted = false, secretMiddle = false, secretLast = false;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        
        AppUtil.keepScreenOn(activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                
        AppUtil.mainActivity = this;
        
        searchFrame = (FrameLayout)findViewById(R.id.loSearch);
        expLayout   = (LinearLayout)findViewById(R.id.search_exp);
        wordLayout  = (LinearLayout)findViewById(R.id.search_word);
        sitLayout   = (LinearLayout)findViewById(R.id.search_sit);
        menuFrame   = (LinearLayout)findViewById(R.id.menu_frame);
        ocwFrame    = (LinearLayout)findViewById(R.id.loOcw);
        tab1Button  = (Button)findViewById(R.id.tab1);
        tab2Button  = (Button)findViewById(R.id.tab2);
        expEdit     = (EditText)findViewById(R.id.edtExp);
        wordEdit    = (EditText)findViewById(R.id.edtWord);
        sitEdit     = (EditText)findViewById(R.id.edtSit);
        expSearchButton = (ImageButton)findViewById(R.id.btnSearchExp);
        wordSearchButton= (ImageButton)findViewById(R.id.btnSearchWord);
        sitSearchButton = (ImageButton)findViewById(R.id.btnSearchSit);
        subMenuButton   = (ImageButton)findViewById(R.id.btnSubMenu);
        bannerView      = (ImageView)findViewById(R.id.banner1);
                
        // The frame consumes every touch it receives so it can see the whole gesture from DOWN to
        // UP for swipe detection.
        searchFrame.setOnTouchListener(touchListener);
        expEdit.setOnEditorActionListener(editorActionListener);
        wordEdit.setOnEditorActionListener(editorActionListener);
        sitEdit.setOnEditorActionListener(editorActionListener);
        expEdit.setOnFocusChangeListener(focusListener);
        wordEdit.setOnFocusChangeListener(focusListener);
        sitEdit.setOnFocusChangeListener(focusListener);
        expEdit.setOnKeyListener(keyListener);
        wordEdit.setOnKeyListener(keyListener);
        sitEdit.setOnKeyListener(keyListener);
        // All three edits share one watcher, so typing in any of them can switch the input
        // language.
        expEdit.addTextChangedListener(textWatcher);
        wordEdit.addTextChangedListener(textWatcher);
        sitEdit.addTextChangedListener(textWatcher);
                
        dataHelper = new ConfigDatabase(activity);
        // Must run before the database is opened, because it deletes and rewrites the file at the
        // path opened below.
        copyDatabase();
       
        try {
			database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			AppUtil.showToastText(activity, "데이터베이스 파일 열기 실패");
			AppUtil.logMessage(e.getMessage());
			// Returning here skips the server request, so no access or update check happens when
			// the database cannot be opened.
			return;
		}
        
        // The network request runs off the main thread. Its results reach the UI only through
        // updateHandler and resultHandler, which are created with the activity and so post to the
        // main thread.
        Thread communicationThread = new Thread(new Runnable() {
			@Override public void run() { requestInit(); }
		});
		// As a daemon, the thread does not keep the process alive if the app is leaving while the
		// request is still pending.
		communicationThread.setDaemon(true);
		communicationThread.start();
    }
    
    @Override protected void onDestroy() {    	
    	super.onDestroy();
    	
    	// Resets the flag that the hidden tap sequence sets, so the unlock lasts only as long as
    	// this screen.
    	AppUtil.isLoaded = false;
    	
    	if (database != null) {
    		database.close();
    		database = null;
    	}    	
    }
    
    // 인트로 비디오가 들어있는 DB파일 교체, 이때 기존 DB의 데이터가 지워진다.
    public void copyDatabase() {    	
		// Streams the asset "intro.mpg" byte for byte into data.db. Any existing data.db is
		// deleted first, so this replaces the whole database on every onCreate.
		AssetManager assets = activity.getResources().getAssets();
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {			
			is = assets.open("intro.mpg", AssetManager.ACCESS_BUFFER);
			
			String dbPath = "/data/data/com.elvarex.corpusenglish/databases/data.db";
			AppUtil.logMessage("db path ; " + dbPath);
			
			// Cuts the path back to its folder, keeping the trailing slash, so that the databases
			// directory can be created when it is missing.
			int index = dbPath.lastIndexOf("/");
			dbPath = dbPath.substring(0, index + 1);
			File path = new File(dbPath);
			
			if (!path.exists())
				path.mkdirs();
			
			File info = new File(dbPath + "data.db");
			if (info.exists())
				info.delete();
			
			info.createNewFile();
			fos = new FileOutputStream(info);
			byte[] buffer = new byte[4096];
			int length = 0;
			
			// Copies in chunks of up to 4096 bytes. read returns -1 only at end of stream, and
			// only the bytes actually read are written.
			while (true) {				
				length = is.read(buffer);
				if (length == -1)
					break;
				
				fos.write(buffer, 0, length);
			}
			 
			is.close();
			fos.close();
		}		
		catch (Exception ex) {	
			AppUtil.logMessage("데이터베이스 파일 교체 실패!");
			AppUtil.logMessage(ex.getMessage());			
			// On success both streams are closed inside the try, so only the failure path needs
			// this quiet close.
			AppUtil.closeQuietly(is, fos);
			return;
		}
		
		AppUtil.logMessage("db 교체 성공");
    }
    
    /**
     * Sends app version, phone number and device info as a form post, then parses the reply. Only
     * the device info is URL-encoded. Any failure, including a timeout, is logged and reported as
     * code 0, which shows the init error dialog and closes the screen.
     */
    private void requestInit() {
		String message = "";
		
		try {			
			String[] info = AppUtil.getAppVersionInfo(activity);
			String sendParam = String.format("ver1=%s&ver2=%s&phone=%s&info=%s", info[0], info[1], AppUtil.getPhoneNumber(activity), 
					URLEncoder.encode(AppUtil.getDeviceInfo(activity), "UTF-8"));
			
			// The reply is read as lines joined by CRLF, the same separator handleInitResult
			// splits on.
			String responseString = AppUtil.postForm(initUrl, sendParam, "\r\n");		
			handleInitResult(responseString);
			
			return;			
		}
		catch (SocketTimeoutException e) {
			message = "SocketTimeoutException : " + e.getMessage();
		}		
		catch (ConnectTimeoutException e) {
			message = "ConnectTimeoutException : " + e.getMessage();
		}
		catch (Exception e) {
			message = "init Exception : " + e.getMessage();
		}

		AppUtil.logMessage(message);		
		resultHandler.sendEmptyMessage(0);
	}

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only speech results with this request code are handled; other results go straight to the
    	// superclass.
    	final int VOICE_REQUEST_CODE = 52;
    	
    	if (requestCode == VOICE_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> recognized = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);            
            final String[] items;
            // A missing result list makes toArray throw, and the result is then ignored without
            // showing a dialog.
            try {
            	items = recognized.toArray(new String[recognized.size()]);
            }
            catch (Exception ex) {
            	return;
            }
                         
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.msg_speech_input);
            dialog.setItems(items, new DialogInterface.OnClickListener() {				
				@Override public void onClick(DialogInterface dialog, int which) {
					// The chosen phrase is written to all three pages so it survives a page
					// switch; focusing the current edit also turns its button into a search
					// button.
					setAllSearchText(items[which]);		
					getCurrentEdit().requestFocus();
				}
			});
            
            AlertDialog dlg = dialog.create();
            dlg.show();
        }    	
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Detects a horizontal swipe: more than 50 px sideways and less than 150 px up or down.
     * Example: DOWN at x=300, UP at x=200 gives DX=100, and the finger moved left, so forward is
     * true and page 1 goes to page 2.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {		
		@Override public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					AppUtil.logMessage("mOnTouchSearchFrame : DOWN");
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					AppUtil.logMessage("mOnTouchSearchFrame : UP");
					float DX = Math.abs(touchDownX - event.getX());
					float DY = Math.abs(touchDownY - event.getY());
					if (DX > 50 && DY < 150) {
						AppUtil.logMessage("mOnTouchSearchFrame : Drag!");
						boolean forward = touchDownX > event.getX();
						// Page index 0 asks switchPage for the next or previous page, wrapping
						// around.
						switchPage(0, forward);
						return true;
					}
			}			
			return true;
		}
	};
    
    /**
     * The keyboard's search key starts a search from the focused edit.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				startSearch();	
				return true;
			}
			return false;
		}
	};
	
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			// When no edit is focused the buttons show a microphone, and startSearch then opens
			// voice input. When an edit is focused they show a magnifier and run a text search.
			setSearchIcons(!hasFocus);
		}
	};
	
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Back is consumed while an edit has key focus, so it only drops focus instead of
			// leaving the screen. This returns true for both the down and the up event.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				v.clearFocus();
				return true;
			}
			return false;
		}
	};
	
	TextWatcher textWatcher = new TextWatcher() {
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}	
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

		// Switches the input language to match the script typed. Any Hangul selects Korean. Latin
		// letters with no Hangul select English. Text with neither, such as digits or empty text,
		// leaves the language alone. Because toggleLanguage only runs on a mismatch, it works as a
		// set, and the three calls caused by setAllSearchText cannot flip it back and forth.
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			if(AppUtil.containsHangul(text) && !korean){
				toggleLanguage();				
				return;
			}
			else if(!AppUtil.containsHangul(text) && AppUtil.containsLatinLetter(text) && korean) {				
				toggleLanguage();				
				return;
			}			
		}		
	};
    
    /**
     * pageIndex 0 means relative movement: isLeft steps forward (3 wraps to 1), otherwise backward
     * (1 wraps to 3). Any other value is an absolute page from 1 to 3.
     */
    private void switchPage(int pageIndex, boolean isLeft) {
    	if (pageIndex == 0) {			
			if (isLeft) {
				pageIndex = currentPage + 1;
				if (pageIndex > 3)
					pageIndex = 1;
			}
			else {
				pageIndex = currentPage - 1;
				if (pageIndex < 1)
					pageIndex = 3;
			}
		}
				
		// Copies the current keyword to every page before switching, so the new page shows the
		// same text.
		setAllSearchText(getCurrentEdit().getText().toString());
		ViewGroup hideLayout = getPageView(currentPage);
		ViewGroup showLayout = getPageView(pageIndex);            

		// The page that leaves is raised above the page that appears, so its fade-out animation is
		// drawn on top.
		hideLayout.bringToFront();
		Animation anim = AnimationUtils.loadAnimation(activity, isLeft? R.anim.fade_out_left:R.anim.fade_out_right);
		hideLayout.setAnimation(anim);			
		hideLayout.setVisibility(View.GONE);
		showLayout.setVisibility(View.VISIBLE);		
		// Updated last, because getCurrentEdit and getPageView above still have to see the old
		// page.
		currentPage = (short)pageIndex;		    	
    }
    
    private void openUpdate(int size, String url) {
    	AppUtil.logMessage("goUpdate");
		// Hands the download size and address to the update screen, then closes this one.
		Intent intent = new Intent(activity, Update.class);
		intent.putExtra("size", size);
		intent.putExtra("url", url);
		startActivity(intent);
		finish();		
	}
    
    private void openOcwUrl(String url) {
    	AppUtil.logMessage("goOCW : " + url);		
		AppUtil.openUrl(activity, url);	
	}
    
    /**
     * Shows the update dialog for the tab-separated text from the first line of the init reply:
     * kind, size in whole numbers, then address. Example: "ASK\t1024\t<address>" gives an optional
     * update with Confirm and Cancel. Any other kind is mandatory: Confirm and Back both open the
     * update screen.
     */
    private Handler updateHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			AppUtil.logMessage("handler_update");			
			Bundle extras = msg.getData();
			String parameter = extras.getString("str");
			final String[] parts = parameter.split("\t");
			
			AlertDialog.Builder dlg = null;
			if (parts[0].equals("ASK")) {
				dlg = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.q_update)
						.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {								 
								dialog.dismiss();
								openUpdate(Integer.valueOf(parts[1]), parts[2]);
							}
						})
						.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});				
			}
			else {
				dlg = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.msg_update)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {									
									dialog.dismiss();
									openUpdate(Integer.valueOf(parts[1]), parts[2]);
								}
								// Returning true for every key keeps the mandatory dialog from
								// being dismissed in any other way.
								return true;
							}
						})					
						.setNeutralButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {								
								dialog.dismiss();
								openUpdate(Integer.valueOf(parts[1]), parts[2]);								
							}
						});
			}
			dlg.show();
		}
	};
	
	/**
	 * Shows the outcome of the init request by code: 0 init failure, 1 access denied, 2 payment
	 * required, 3 trial. Codes 0 to 2 show a dialog that cannot be cancelled and that closes the
	 * screen. Code 3 only shows an alert.
	 */
	private Handler resultHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			final int code = msg.what;
					
			if (code == 3) {
				AppUtil.showAlertResource(activity, R.string.err_phone_trial);
				return;
			}
			
			// Codes 0 to 2 are used as indexes into this array, so it must stay in code order.
			final int[] strResId = {R.string.err_init, R.string.err_phone_deny, R.string.err_phone_pay};
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(strResId[code]).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {						
					@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// For the payment case the app is marked blocked and the about screen
							// is opened before this one closes. The Confirm button below does the
							// same.
							if (code == 2) {
								AppUtil.isBlocked = true;
								Intent intent = new Intent(activity, ItemAbout.class);
								activity.startActivity(intent);
							}				
							dialog.dismiss();
							finish();
						}
						return true;
					}
				}).setNeutralButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {						
					@Override public void onClick(DialogInterface dialog, int which) {							
						if (code == 2) {
							AppUtil.isBlocked = true;
							Intent intent = new Intent(activity, ItemAbout.class);
							activity.startActivity(intent);
						}	
						dialog.dismiss();
						finish();
					}
				});
			dialog.show();					
		}		
	};
	
    private void handleInitResult(String sResult) {
    	AppUtil.logMessage("init_result::" + sResult);
		String[] list = AppUtil.splitString(sResult, "\r\n");
    	
    	if(list[1].equals("DENY")){ resultHandler.sendEmptyMessage(1); return; }
    	if(list[1].equals("PAY")){ resultHandler.sendEmptyMessage(2); return; }
    	
    	// Removes everything up to and including the first CRLF, so only the encrypted body is
    	// decrypted.
    	sResult = sResult.substring(sResult.indexOf("\r\n") + 2);
    	
    	// AES 해독
    	try {
    		sResult = AesCrypto.decrypt(sResult);
    		AppUtil.logMessage("aes after ; " + sResult);
		} 
    	catch (Exception e) {
    		// A failed decryption is only logged, and parsing goes on with the text as it was.
    		AppUtil.logMessage("*** AES EXCEPTION;" + e.getMessage());
			e.printStackTrace();
		}
    	
    	// parsing
    	list = AppUtil.splitString(sResult, "\r\n");
    	int eList = list.length;
    	// Clears any block left from an earlier payment result once a normal reply arrives.
    	AppUtil.isBlocked = false;
    	   	
    	SearchWord.searchUrl = list[1];
    	SearchWord.dataUrl = list[3];
    	MediaStreamController.urlPrefix = list[4];
    	SearchWord.transKwdScript = list[5];
		SearchWord.transKwdStepScript = list[6];
    	
    	// A non-empty update line goes to the update dialog and ends processing, so the trial
    	// check below is skipped in that case.
    	if(eList >= 1 && !list[0].equals("")) {
    		Message msg = updateHandler.obtainMessage();
    		Bundle b = new Bundle();
    		b.putString("str", list[0]);
    		msg.setData(b);
    		updateHandler.sendMessage(msg);
    		return;
    	}

    	if(list[2].equals("TRIAL")) { resultHandler.sendEmptyMessage(3); }
	}

    /**
     * Moves to an absolute page. A higher page number uses the forward animation. Example: page 1
     * to 3 plays fade_out_left on page 1.
     */
    private void goToPage(int page) {    	
		if (currentPage == page)
			return;
		
		boolean isLeft = false;
		if (page > currentPage)
			isLeft = true;
		
		switchPage(page, isLeft);
	}
    
	/**
	 * Returns null for an index outside 1 to 3.
	 */
	private ViewGroup getPageView(int pageIndex) { 
    	ViewGroup layout = null;
    	
    	switch (pageIndex) {
    		case 1: layout = expLayout; break;
    		case 2: layout = wordLayout; break;
    		case 3: layout = sitLayout; break;
    	}
    	return layout;    	
    }
    
    /**
     * Tab 1 shows the search frame and main menu and hides the lecture list. Tab 2 does the
     * opposite.
     */
    private void selectTab(int index) {
		if (currentTab == index)
			return;
		
		if (index == 1) {
			tab1Button.setBackgroundResource(R.drawable.menutab_on);
			tab2Button.setBackgroundResource(R.drawable.menutab_off);
			searchFrame.setVisibility(View.VISIBLE);
			menuFrame.setVisibility(View.VISIBLE);
			ocwFrame.setVisibility(View.GONE);
		}
		else {
			tab1Button.setBackgroundResource(R.drawable.menutab_off);
			tab2Button.setBackgroundResource(R.drawable.menutab_on);
			searchFrame.setVisibility(View.GONE);
			menuFrame.setVisibility(View.GONE);
			ocwFrame.setVisibility(View.VISIBLE);
		}
		
		currentTab = (short)index;
	}
    
    /**
     * Each of the first fifteen ids opens a fixed channel address. The sixteenth opens a list
     * dialog instead and returns without opening any address.
     */
    private void onOcwClicked(int viewId) {
		String url = null;
		
		switch (viewId) {
			case R.id.ocw01: url = "https://www.youtube.com/user/MIT"; break;
			case R.id.ocw02: url = "https://www.youtube.com/user/UCBerkeley"; break;
			case R.id.ocw03: url = "https://www.youtube.com/user/YaleCourses"; break;
			case R.id.ocw04: url = "https://www.youtube.com/user/Harvard"; break;
			case R.id.ocw05: url = "https://www.youtube.com/user/StanfordUniversity"; break;
			case R.id.ocw06: url = "https://www.youtube.com/user/oxford"; break;
			case R.id.ocw07: url = "https://www.youtube.com/user/CambridgeUniversity"; break;
			case R.id.ocw08: url = "https://www.youtube.com/user/nyu"; break;
			case R.id.ocw09: url = "https://www.youtube.com/user/UnivPennsylvania"; break;
			case R.id.ocw10: url = "https://www.youtube.com/user/CornellUniversity"; break;
			case R.id.ocw11: url = "https://www.youtube.com/user/columbiauniversity"; break;
			case R.id.ocw12: url = "https://www.youtube.com/user/UCIrvineOCW"; break;
			case R.id.ocw13: url = "https://www.youtube.com/user/um"; break;
			case R.id.ocw14: url = "https://www.youtube.com/user/numberphile"; break;
			case R.id.ocw15: url = "https://www.youtube.com/user/khanacademy"; break;
			case R.id.ocw16: {				
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Bible Menu");
				// The items in this menu depend on whether the hidden sequence has set isLoaded.
				// Item 1 opens ItemNiv when it is set and ItemPraise when it is not.
				b.setItems(getResources().getStringArray(AppUtil.isLoaded? R.array.bible_items : R.array.bible_items2), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						Intent intent = null;
						
						switch (which) {
							case 0: intent = new Intent(Main.this, ItemBibleStory.class); break;							
							case 1: intent = AppUtil.isLoaded? new Intent(Main.this, ItemNiv.class) : new Intent(Main.this, ItemPraise.class); break;
							case 2: intent = new Intent(Main.this, ItemRecite.class); break;
							case 3: intent = new Intent(Main.this, ItemPraise.class); break;
						}						
						
						startActivity(intent);
					}					
				});
				
				AlertDialog alert = b.create();
				alert.show();
				return;
			}
		}
		
		if (url != null) {
			openOcwUrl(url);
		}
	}
    
    /**
     * Tracks a hidden tap order. hidden1 always restarts it. hidden1 then hidden3 arms it. From
     * there, hidden2 opens the video screen and resets it, while a second hidden3 sets isLoaded
     * and ends it. Taps out of order are ignored, apart from hidden1 restarting.
     */
    private void onSecretTap(int viewId) {    	
    	switch (viewId) {
    		case R.id.hidden1:
	    		secretStarted = true;
	    		secretMiddle = false;
	    		secretLast = false;
	    		break;
    		case R.id.hidden2: {
    			if (secretStarted && !secretMiddle && secretLast) {
    				secretStarted = false;
    				secretMiddle = false;
    				secretLast = false;
    				
    				Intent intent = new Intent(activity, ItemVideo.class);
    				startActivity(intent);    				
    				return; 
    			}
    			break;
    		}
    		case R.id.hidden3: {
    			if (secretStarted && !secretMiddle && !secretLast) {
    				secretLast = true;
    				return;
    			}
    			
    			if (secretStarted && !secretMiddle && secretLast) {
    				AppUtil.isLoaded = true;
    				secretStarted = false;
    				return;
    			}
    		}
    	}    	
    }
    
    /**
     * Only the about entry of the popup menu has an action here.
     */
    public void OnPopupMenu(View v) {
		int v_id = v.getId();
		
		switch(v_id){
		case R.id.popup12:
			Intent itemIntent = new Intent(this, ItemAbout.class);
			startActivity(itemIntent);
			break;
		}
	}
	
	public void openEngPattern() {
		Intent intent = new Intent(this, EngPattern.class);
		startActivity(intent);
	}    
    
    /**
     * Returns the edit box of currentPage, or null if the page is outside 1 to 3.
     */
    private EditText getCurrentEdit() {
    	EditText edit = null;
    	
		switch (currentPage) {
			case 1: edit = expEdit; break;
			case 2: edit = wordEdit; break;
			case 3: edit = sitEdit; break;
		}
		
		return edit;
	}
	
	/**
	 * Runs voice input in the current language when the page's edit box is not focused. Otherwise
	 * it opens a results screen with the keyword and language: page 3 opens SearchSit, pages 1 and
	 * 2 open SearchWord, and page 2 also passes mode 1.
	 */
	private void startSearch() {
		if(!getCurrentEdit().isFocused()){
			AppUtil.startVoiceInput(activity, (korean)? Locale.KOREA:Locale.US);
			return;
		}
		
		String kwd = getCurrentEdit().getText().toString();
		AppUtil.logMessage("search : " + kwd);
		AppUtil.hideKeyboard(activity, getCurrentEdit());
		
		Intent intent = null;
		
		if (currentPage == 3) {
			intent = new Intent(this, SearchSit.class);
		}
		else {
			intent = new Intent(this, SearchWord.class);
			if (currentPage == 2)
				intent.putExtra("mode", (short)1);
		}
		
		intent.putExtra("kwd", kwd);
		intent.putExtra("lang", korean);
		startActivity(intent);
		// All three boxes are cleared after a search, so returning to this screen starts with
		// empty fields.
		setAllSearchText("");
	}
	
	private void setSearchIcons(boolean voice) {
		// A microphone icon means the next button press starts voice input; a magnifier means it
		// runs a text search, matching what startSearch does.
		int resId = voice ? android.R.drawable.ic_btn_speak_now : android.R.drawable.ic_menu_search;
				
		expSearchButton.setImageResource(resId);
		wordSearchButton.setImageResource(resId);
		sitSearchButton.setImageResource(resId);
	}
	
	private void setAllSearchText(String kwd) {
		expEdit.setText(kwd);
		wordEdit.setText(kwd);
		sitEdit.setText(kwd);
	}
	
	private void toggleLanguage() {
		// All three pages have their own language button, and all of them get the same label.
		korean = !korean;		
		
		int resId = korean? R.string.kor : R.string.eng;
		String text = getString(resId);
		Button btnLang1 = (Button)findViewById(R.id.btnLang1);
		Button btnLang2 = (Button)findViewById(R.id.btnLang2);
		Button btnLang3 = (Button)findViewById(R.id.btnLang3);
		
		btnLang1.setText(text);
		btnLang2.setText(text);
		btnLang3.setText(text);
	}
	
	/**
	 * The popup is half the screen wide. The negative x offset moves it from the button's left
	 * edge to its parent's left edge.
	 */
	private void showSubMenuPopup() {
		PopupWindow popupWindow = new PopupWindow(this);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup, null);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		popupWindow.setFocusable(true);
		popupWindow.setWidth(metrics.widthPixels/2);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);		
		popupWindow.setContentView(layout);					
		popupWindow.showAsDropDown(subMenuButton, -subMenuButton.getLeft(), 0);  
	}
    
    public void mOnClick(View v) {
    	// Shared menu buttons are handled first. The ids below are reached only when that call
    	// returns false.
    	if (AppUtil.handleMenuClick(activity, v)) { return; }
    	
		int v_id = v.getId();
		Intent itemIntent = null;
		
		switch(v_id){
		case R.id.btnSubMenu:
			showSubMenuPopup();
			break;			
		case R.id.btnRecomm:
			itemIntent = new Intent(this, ItemModify.class);			
			startActivity(itemIntent);
			break;
			
		case R.id.btnSearchExp:
		case R.id.btnSearchWord:
		case R.id.btnSearchSit: 
				startSearch();
			break;
			
		// Each page button id names the page it is on and the page it goes to; for example page12
		// is on page 1 and goes to page 2.
		case R.id.btn_search_page12:
		case R.id.btn_search_page32: 
				goToPage(2);
			break;
		case R.id.btn_search_page21:
		case R.id.btn_search_page31: 
				goToPage(1);
			break;
		case R.id.btn_search_page13:
		case R.id.btn_search_page23:
				goToPage(3);
			break;
			
		case R.id.tab1: selectTab(1); break;
		case R.id.tab2: selectTab(2); break;					
		case R.id.hidden1:
		case R.id.hidden2:
		case R.id.hidden3:
				onSecretTap(v.getId());
			break;		
		
		case R.id.btnMenuMain01: openEngPattern(); break;
		case R.id.btnMenuMain02:
				itemIntent = new Intent(this, ItemSurvival.class);
				startActivity(itemIntent);				
			break;
		case R.id.btnMenuMain03:
				itemIntent = new Intent(this, EngLnR.class);
				startActivity(itemIntent);				
			break;
		case R.id.btnMenuMain04:
				itemIntent = new Intent(this, ItemToeicJr.class);
				startActivity(itemIntent);				
			break;
		case R.id.btnMenuMain05:
				itemIntent = new Intent(this, ItemGateway.class);
				startActivity(itemIntent);
			break;
		case R.id.btnMenuMain06: 
				itemIntent = new Intent(this, EngTravel.class);
				startActivity(itemIntent);				
			break;
		case R.id.btnMenuMain07:
				itemIntent = new Intent(this, ItemGateway.class);
				// Same screen as menu item 5, but opened with category 6.
				itemIntent.putExtra("cate", 6);
				startActivity(itemIntent);
			break;
		case R.id.btnMenuMain08: 
				itemIntent = new Intent(this, ItemGlosee.class);
				startActivity(itemIntent);				
			break;
			
		case R.id.banner1:
				AppUtil.openUrl(activity, "http://banner-sponsor.example");				
			break;
		
		case R.id.btnLang1:
		case R.id.btnLang2:
		case R.id.btnLang3:
				toggleLanguage();
			break;
			
		// All lecture ids go to onOcwClicked, which picks the address or the menu dialog.
		case R.id.ocw01: 
		case R.id.ocw02: 
		case R.id.ocw03: 
		case R.id.ocw04: 
		case R.id.ocw05: 
		case R.id.ocw06: 
		case R.id.ocw07: 
		case R.id.ocw08: 
		case R.id.ocw09: 
		case R.id.ocw10: 
		case R.id.ocw11: 
		case R.id.ocw12:
		case R.id.ocw13:
		case R.id.ocw14:
		case R.id.ocw15:
		case R.id.ocw16:
				onOcwClicked(v.getId());	
			break;
		}
	}    
}
