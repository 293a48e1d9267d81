/*
 * Displays one entry of a list passed in through the intent, and lets the user page to the
 * previous or next entry. openItem stops any playback, then fetches the entry's HTML by a form
 * post on a daemon thread. On success it records the new key and index and passes the HTML through
 * loadHandler, which loads it into the WebView on the UI thread. On failure errorHandler shows an
 * alert. An optional audio controller is bound to the current key. Its messages to mediaHandler
 * advance to the next entry and flag pending playback, which loadHandler turns into a delayed Play
 * click. Page scripts can call back into the activity for phone calls and text-to-speech.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class EngItemView extends Activity implements View.OnTouchListener {
    /**
     * Kept so that the anonymous handlers, runnables and listeners below can reach the activity
     * without writing EngItemView.this.
     */
    private Activity activity = this;
    /**
     * Set in onDestroy and checked by the worker thread in openItem, so a fetch that finishes
     * after the screen closes does not post a load or an error.
     */
    private boolean destroyed = false;

    private String parentDirPath = null;
    public Activity currentActivity = null;
    private ProgressDialog progressDialog = null;
    private Handler uiHandler = new Handler();

    private String title = null;
    private String userKey = null;
    private String itemKey = null;
    /**
     * Starts from the "pos" extra and is changed only after a fetch succeeds. Because of this, a
     * failed prev/next leaves both the index and itemKey on the entry still shown.
     */
    private int currentIndex = -1;
    private ArrayList<HashMap<String, String>> itemList = null;

    private ImageButton btnPrev = null;
    private ImageButton btnNext = null;
    private WebView webItem = null;

    private Mp3StreamPlayer mp3Player = null;
    private MediaStreamController webPlayer = null;

    private ImageButton btnPlay = null;
    private ImageButton btnPause = null;
    private ImageButton btnStop = null;
    private SeekBar seekBar = null;
    private Button btnLoop = null;
    private Button btnAutoNext = null;
    private CallStateWatcher callWatcher = null;

    private TextToSpeech tts = null;
    private WebSwipeHandler navigator;

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     * Page scripts reach WebBridge under the name "android".
     */
    private void bindViews() {
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        webItem = (WebView) findViewById(R.id.webItem);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPause = (ImageButton) findViewById(R.id.btnPause);
        btnStop = (ImageButton) findViewById(R.id.btnStop);
        seekBar = (SeekBar) findViewById(R.id.sbMedia);
        btnLoop = (Button) findViewById(R.id.btnLoop);
        btnAutoNext = (Button) findViewById(R.id.btnAutoNext);

        seekBar.setEnabled(false);

        AppUtil.configureWebView(webItem);
        webItem.addJavascriptInterface(new WebBridge(), "android");

        navigator = new WebSwipeHandler(webItem, btnPrev, btnNext);
    }

    /**
     * Prev and next compute the target from currentIndex. They rely on updateNavButtons to disable
     * them at the ends of the list, because itemList.get would throw for -1 or size.
     */
    private void bindButtonListeners() {
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemAt(currentIndex - 1);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemAt(currentIndex + 1);
            }
        });
    }

    /**
     * Example: with 5 items, index 0 disables Prev and index 4 disables Next, since 4 + 1 == 5.
     * With a single item, both are disabled.
     */
    private void updateNavButtons(int index) {
        btnPrev.setEnabled(index != 0);
        btnNext.setEnabled((index + 1) != itemList.size());
    }

    /**
     * Reads the "key" field of the map at that position. The list is the one received in the
     * "list" extra.
     */
    private void openItemAt(int index) {
        openItem(itemList.get(index).get("key"), index);
    }

    // =====
    // METHODS
    // =====

    private final Handler loadHandler = new Handler() {
        // Runs on the UI thread with the HTML under "src". It works with the itemKey and
        // currentIndex that the worker thread set just before sending the message.
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            // The HTML is passed as a string with an empty base URL. The scroll is reset so that a
            // new entry starts at the top, not at the previous entry's scroll position.
            webItem.loadDataWithBaseURL("", msg.getData().getString("src"), "text/html", "UTF-8", null);
            webItem.scrollTo(0, 0);

            updateNavButtons(currentIndex);

            // Rebinds the player to the new key. If consumePending reports a queued play, as set
            // by mediaHandler during auto-advance, Play is clicked after 250 ms so playback
            // continues into this entry.
            if (mp3Player != null) {
                mp3Player.setParam(itemKey);

                if (mp3Player.consumePending()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnPlay.performClick();
                        }
                    }, 250);
                }
            }

            if (webPlayer != null) {
                webPlayer.connectTo(itemKey);

                if (webPlayer.consumePending()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnPlay.performClick();
                        }
                    }, 250);
                }
            }
        }
    };

    /**
     * Stops both players first so audio from the old entry does not keep playing while the new one
     * loads. The progress dialog is shown before the thread starts, so the worker's hideProgress
     * always has a dialog to dismiss.
     */
    private void openItem(final String key, final int pos) {
        if (mp3Player != null) {
            mp3Player.stop();
        }

        if (webPlayer != null) {
            webPlayer.stop();
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://api.example/mobile/get.php";
                    String param = "key=" + userKey + "&param1=" + key;
                    String src = AppUtil.postFormLines(url, param);

                    AppUtil.logMessage("ItemView::openItem : key = " + userKey + " & param1=" + key);
                    Log.d("ORIORI", String.format("openTravel:: key : %s, pos : %d", key, pos));

                    if (!destroyed) {
                        // An empty response, or one of the literal strings "ERROR" or "TIMEOUT",
                        // counts as failure. Any other body is treated as HTML.
                        if (!src.equals("") && !src.equals("ERROR") && !src.equals("TIMEOUT")) {
                            // These are assigned on the worker thread before the message is
                            // queued, so loadHandler and later prev/next clicks use the new entry.
                            itemKey = key;
                            currentIndex = pos;

                            Message nextMsg = loadHandler.obtainMessage();
                            Bundle nextData = new Bundle();
                            nextData.putString("src", src);
                            nextMsg.setData(nextData);

                            hideProgress();
                            // The message is delivered about 100 ms later on the UI thread.
                            loadHandler.sendMessageDelayed(nextMsg, 100);
                        } else {
                            AppUtil.logMessage("open error : " + src);
                            hideProgress();

                            // 1 closes the screen after the alert when the current item itself failed
                            int what = 0;
                            // On the first load, key equals the itemKey taken from the extras, so
                            // a failure gives what = 1 and the screen closes. When paging to a
                            // different key fails, what stays 0: only the alert appears and the
                            // current entry stays shown.
                            if (itemKey.equals(key)) what = 1;
                            errorHandler.sendEmptyMessage(what);
                        }

                        System.gc();
                    }
                } catch (Exception e) {
                    // Exceptions from the fetch or from src.equals, for example when src is null,
                    // end here. The alert is posted to the UI thread and the activity stays open.
                    AppUtil.logMessage("openItem:exception : " + e.getMessage());
                    hideProgress();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.showAlertResource(activity, R.string.err_wtrs);
                        }
                    });
                }
            }
        });
        // As a daemon, the fetch thread does not keep the JVM alive on its own.
        t.setDaemon(true);
        showProgress();
        t.start();
    }

    private final Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Captured as a final local so the dialog listeners can decide, after the dialog is
            // dismissed, whether to finish the activity.
            final int what = msg.what;

            new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                    .setMessage(getString(R.string.msg_inet_fail))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // The key listener returns true for every key, so Back is the only key
                            // that acts. The dialog otherwise closes only through OK.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                if (what == 1) finish();
                            }

                            return true;
                        }
                    })
                    .setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (what == 1) finish();
                        }
                    }).show();
        }
    };

    /**
     * Shows at most one dialog at a time. hideProgress sets the field to null, so the next call
     * creates a new dialog.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, title, getString(R.string.msg_waiting));
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Passes the view to the shared menu handler in AppUtil. Nothing else happens whether that
     * handler returns true or false.
     */
    public void mOnClick(View v) {
        if (AppUtil.handleMenuClick(activity, v)) {
            return;
        }
    }

    // =====
    // OVERRIDES
    // =====
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eng_item_view);
        AppUtil.keepScreenOn(activity);

        bindViews();
        bindButtonListeners();

        // Expects the extras "title", "ukey", "key", "pos" and "list". Without extras, getExtras
        // returns null and the first getString throws.
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        userKey = extras.getString("ukey");
        itemKey = extras.getString("key");
        currentIndex = extras.getInt("pos");
        itemList = (ArrayList<HashMap<String, String>>) extras.getSerializable("list");
        AppUtil.logMessage(String.format("key : %s, pos : %d", itemKey, currentIndex));

        TextView textview = (TextView) findViewById(R.id.toptitle);
        textview.setText(title);

        // Copies a static activity reference held by AppUtil into the public field.
        currentActivity = AppUtil.searchActivity;

        // TextToSpeech starts up asynchronously. initListener sets the US locale once start-up
        // reports success.
        tts = new TextToSpeech(this, initListener);

        // With mediaHide, no player is created. Both player fields stay null, so loadHandler,
        // mediaHandler and onDestroy skip all media handling.
        if (extras.getBoolean("mediaHide", false)) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutMedia);
            layout.setVisibility(View.GONE);
            btnPlay.setEnabled(false);
            btnPause.setEnabled(false);
            btnStop.setEnabled(false);
        } else {
            // Picks the WebView-based controller when AppUtil reports Nougat or newer, and the MP3
            // player otherwise. Both receive the same buttons, the seek bar and mediaHandler. A
            // CallStateWatcher is attached to whichever player was created.
            if (AppUtil.isNougatOrNewer()) {
                webPlayer = new MediaStreamController(
                        true, (WebView) findViewById(R.id.webmp3),
                        userKey + "sound", this,
                        btnPlay, btnPause, btnStop, btnLoop, btnAutoNext, null,
                        seekBar, mediaHandler
                );
                webPlayer.connectTo(itemKey);
                callWatcher = new CallStateWatcher(activity, webPlayer);
            } else {
                mp3Player = new Mp3StreamPlayer(
                        true, userKey + "sound",
                        this, btnPlay, btnPause, btnStop, btnLoop, btnAutoNext, null,
                        seekBar, mediaHandler
                );
                mp3Player.setParam(itemKey);
                callWatcher = new CallStateWatcher(activity, mp3Player);
            }
        }

        parentDirPath = AppUtil.getParentDirPath(activity);

        // The first load uses the key and position from the extras. A failure here closes the
        // screen after the alert.
        openItem(itemKey, currentIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so that a worker thread still fetching drops its result.
        destroyed = true;
        hideProgress();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // callWatcher is only non-null when one of the two players was created, so it is unbound
        // only inside these branches.
        if (mp3Player != null) {
            callWatcher.unbind();
            mp3Player.release();
            mp3Player = null;
        }

        if (webPlayer != null) {
            callWatcher.unbind();
            webPlayer.release();
            webPlayer = null;
        }

        System.gc();
    }

    // ==========
    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // Any other status leaves the language unset. ttsVoice sets Locale.US itself before
            // each speak call.
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.US);
            }
        }
    };

    // ==========
    private final String touchTag = "TOUCH";
    /**
     * -1 marks a coordinate as unset. logTouchEvent uses that sentinel to tell the first point of
     * a gesture from later ones.
     */
    private boolean touchActive = false;
    private float startX = -1;
    private float startY = -1;
    private float endX = -1;
    private float endY = -1;

    /**
     * Fires 500 ms after the first down or move of a gesture. It logs the recorded points, then
     * resets the flag and all four coordinates to -1 so the next gesture starts fresh.
     */
    private final Handler touchLogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(touchTag, "webViewTouchEventHandler() {" + touchActive + "} >>> sX : " + startX + ", sY : " + startY + " :: eX : " + endX + ", eY : " + endY);

            touchActive = false;
            startX = startY = -1;
            endX = endY = -1;
        }
    };

    // ========
    private Handler mediaHandler = new Handler() {
        // Any message triggers an advance, but only while Next is enabled. It marks pendingPlay on
        // the active player before clicking Next, so the next loadHandler run calls consumePending
        // and restarts playback.
        @Override
        public void handleMessage(Message msg) {
            if (btnNext.isEnabled()) {
                if (mp3Player != null)
                    mp3Player.pendingPlay = true;
                else if (webPlayer != null)
                    webPlayer.pendingPlay = true;

                btnNext.performClick();
            }
        }
    };

    /**
     * The first down or move stores startX and startY. While touchActive is true, further downs
     * and moves return early. Up or cancel clears the flag and records the end point. Example: a
     * down at (10,20), then an up at (80,22), leaves start (10,20) and end (80,22) until
     * touchLogHandler resets them.
     */
    private void logTouchEvent(MotionEvent event) {
        Log.d(touchTag, "getWebViewAction_ItemContentView() {" + touchActive + "} >>> " + event + ")");

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // The reset timer is armed only while both start coordinates are unset, that is, once
            // per gesture.
            if (startX < 0 && startY < 0) touchLogHandler.sendEmptyMessageDelayed(0, 500);

            if (touchActive) return;

            touchActive = true;

            if (startX < 0) startX = event.getX();
            else endX = event.getX();

            if (startY < 0) startY = event.getY();
            else endY = event.getY();

            Log.d(touchTag, "[Motion Start] {" + touchActive + "} >>> sX : " + startX + ", sY : " + startY + " :: eX : " + endX + ", eY : " + endY);
        } else if (
                event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL
                ) {
            if (!touchActive) return;

            touchActive = false;

            endX = event.getX();
            endY = event.getY();

            Log.d(touchTag, "[Motion End] {" + touchActive + "} >>> X : " + endX + ", Y : " + endY);
        }
    }

    // ========
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A multi-pointer event on a real view goes straight to the activity's onTouchEvent, which
        // consumes it.
        if (v != null && event.getPointerCount() > 1) return super.onTouchEvent(event);

        try {
            // Events for any view other than webItem go to the activity's own handler. Only
            // webItem events, or calls with a null view, reach the logging below.
            if (v != null && v != webItem) {
                Log.d(touchTag, "WevView... super.onTouchEvent(" + event + ")");
                return super.onTouchEvent(event);
            }
        } catch (Exception e) {
            Log.d(touchTag, "WevView... tabItemWebview[] Err. " + e.getMessage());
            return true;
        }

        logTouchEvent(event);

        // Returning false for webItem lets the WebView still handle the touch itself. A null view
        // is reported as consumed.
        if (v == null) return true;
        else return false;
    }

    // ========
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-pointer events are consumed and not logged.
        if (event.getPointerCount() > 1) return true;

        // Clearing the flag first means every event reaching the activity is recorded as a fresh
        // start, not skipped as a repeat.
        touchActive = false;
        logTouchEvent(event);

        return super.onTouchEvent(event);
    }

    // Bridge exposed to page scripts as "android"
    private class WebBridge {
        /**
         * WebView calls bridge methods on a background thread, so each method posts its work to
         * uiHandler to run on the UI thread.
         */
        @JavascriptInterface
        public void phoneCall(final String phoneNumber, final boolean confirm) {
            AppUtil.logMessage("javascript::phoneCall");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(touchTag, "[androidWebViewBridge] phoneCall()");
                    AppUtil.placeCall(activity, phoneNumber, confirm);
                }
            });
        }

        @JavascriptInterface
        public void ttsVoice(final String text, final String lang) {
            AppUtil.logMessage("javascript::ttsVoice");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(touchTag, "[androidWebViewBridge] ttsVoice :: " + lang + " >>> " + text);
                    if (tts == null) return; // the screen was destroyed
                    // Speaks in US English whatever lang is passed; lang only appears in the log.
                    // QUEUE_FLUSH drops any speech still queued or playing.
                    tts.setLanguage(Locale.US);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            });
        }
    }
}
