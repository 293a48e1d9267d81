/*
 * Shows a reader screen for numbered stories. A category spinner picks the chapter, an item
 * spinner picks the page, and the page text appears in a WebView while an audio player plays the
 * matching track. Buttons and spinners both go through navigateTo, which stops audio, crosses
 * chapter boundaries when needed and calls loadPage. loadPage shows chapter 1 page 1 from a
 * bundled asset and fetches any other page over HTTP on a background thread. Both paths end in
 * contentHandler on the UI thread, and player message 2 makes playbackHandler click next so
 * playback continues page by page.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

public class ItemBibleStory extends Activity implements View.OnTouchListener
{
    /**
     * Spinner listeners act only while this is true; onCreate sets it last, after its own
     * selectCategory and navigateTo calls.
     */
    private boolean autoPlay = false;
    /**
     * Held so the anonymous inner classes can reach the activity for dialogs and UI-thread posts.
     */
    private Activity      activity          = this;
    /**
     * 1-based chapter number, 0 until the first selectCategory; together with page it picks both
     * the text and the audio track.
     */
    private int           chapter           = 0;
    /**
     * 1-based page within the chapter; selectCategory resets it to 0, so the navigateTo that
     * follows never returns early as already shown.
     */
    private int           page              = 0;
    private WebView       webView           = null;
    private ProgressDialog progressDialog   = null;
    private Spinner       categorySpinner   = null; // 대분류(아이템그룹)
    private Spinner       itemSpinner       = null; // 아이템
    private ArrayAdapter<CharSequence> itemAdapter = null;

    private Mp3StreamPlayer mp3Player = null;

    private final String touchTag = "TOUCH";
    private boolean touchActive = false;
    /**
     * Touch coordinates use -1 to mean unset; touchResetHandler restores that state.
     */
    private float startX = -1;
    private float startY = -1;
    private float endX = -1;
    private float endY = -1;
    /**
     * onCreate creates exactly one of webPlayer and mp3Player, chosen by platform version, and the
     * code picks the active one by checking which is null.
     */
    private MediaStreamController webPlayer = null;
    private CallStateWatcher callWatcher = null;
    private ImageButton nextButton = null;
    private ImageButton prevButton = null;

    private ImageButton playButton = null;
    private ImageButton stopButton = null;
    private ImageButton pauseButton = null;
    private Button loopButton = null;
    private Button autoNextButton = null;

    /**
     * Runs on the UI thread after loadPage: what 0 means the bundled first page, any other value
     * carries the fetched HTML under "src".
     */
    private Handler contentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            // 이전글 다음글 활성화
            updateNavButtons(chapter, page);
            if (msg.what == 0) {
                webView.loadUrl("file:///android_asset/html/biblestory_001.html");
            } else {
                Bundle bundle = msg.getData();
                String src = bundle.getString("src");
                webView.loadDataWithBaseURL("", src, "text/html", "UTF-8", null);
            }
            // Scrolling to the top keeps a new page from opening at the previous page's offset.
            webView.scrollTo(0, 0);
            // 자동재생 체크
            if (mp3Player != null) {
                mp3Player.setParams(String.valueOf(chapter), String.valueOf(page));
                if (mp3Player.consumePending())
                    playButton.performClick();
            } else {
                webPlayer.setParams(String.valueOf(chapter), String.valueOf(page));
                if (webPlayer.consumePending())
                    playButton.performClick();
            }
        }
    };

    /**
     * On message 2 from the player, and only if a next page exists, marks a pending play and
     * clicks next; on the last page next is disabled, so auto-advance stops there.
     */
    private Handler playbackHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (nextButton.isEnabled()) {
                    if (mp3Player != null) {
                        mp3Player.pendingPlay = true;
                    } else {
                        webPlayer.pendingPlay = true;
                    }
                    nextButton.performClick();
                }
            }
        }
    };

    private void bindViews()
    {
        itemSpinner = (Spinner) findViewById(R.id.spinItem);
        webView = (WebView) findViewById(R.id.webItem);
        prevButton = (ImageButton)findViewById(R.id.btnPrev);
        nextButton = (ImageButton)findViewById(R.id.btnNext);
        playButton = (ImageButton)findViewById(R.id.btnPlay);
        stopButton = (ImageButton)findViewById(R.id.btnStop);
        pauseButton = (ImageButton)findViewById(R.id.btnPause);
        loopButton = (Button) findViewById(R.id.btnLoop);
        autoNextButton = (Button) findViewById(R.id.btnAutoNext);

        itemSpinner.setPrompt("아이템 선택");
        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if ( autoPlay ) {
                    // Positions are 0-based and pages 1-based, so position 2 loads page 3 of the
                    // current chapter; changeOptions is false because the spinner already shows
                    // the choice.
                    navigateTo(chapter, position+1, false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                return;
            }
        });
        AppUtil.configureWebView(webView);
        webView.setOnTouchListener(this);
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // page - 1 can reach 0 here; navigateTo with changeOptions true turns that into
                // the previous chapter's last page.
                navigateTo(chapter, page - 1, true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // page + 1 can exceed the item count; navigateTo then moves to the next chapter's
                // first page.
                navigateTo(chapter, page + 1, true);
            }
        });
    }

    /**
     * Swaps the item spinner to the chapter's page list, looked up as an array resource by name,
     * e.g. cate 4 gives "biblestory04". Does nothing if the chapter is already current, so the
     * list is not rebuilt.
     */
    private void selectCategory(int cate) {
        if ( itemSpinner == null )
            return;
        if ( chapter == cate)
            return;
        chapter = cate;

        page = 0;
        String cateName = "biblestory" + String.format("%02d", cate);
        itemAdapter = ArrayAdapter.createFromResource(this,
                getResources().getIdentifier(cateName, "array", getPackageName()), R.layout.spinner_1);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemSpinner.setAdapter(itemAdapter);
        itemSpinner.setSelection(0);
    }

    /**
     * Chapter 1 page 1 is shown at once from assets via message 0. Any other page is posted as,
     * e.g., "key=biblestorytxt&param1=2&param2=5" for chapter 2 page 5, and an empty reply counts
     * as a failure. chapter and page change only on success; on failure the progress dialog closes
     * and an error dialog appears on the UI thread.
     */
    private void loadPage(final int newCate, final int newItem) {
        if (newCate == 1 && newItem == 1) {
            chapter = newCate;
            page = newItem;
            contentHandler.sendEmptyMessage(0);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String queryString = String.format("key=biblestorytxt&param1=%d&param2=%d",
                            newCate, newItem);
                    String src = AppUtil.postFormLines("http://content.example/mobile/app/get.php", queryString);
                    if (src.equals("")) {
                        throw new Exception("empty result");
                    }
                    hideProgress();
                    chapter = newCate;
                    page = newItem;
                    Message msg = contentHandler.obtainMessage();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("src", src);
                    msg.setData(bundle);
                    contentHandler.sendMessageDelayed(msg, 100);
                } catch (Exception ex) {
                    AppUtil.logMessage("getItem : " + ex.getMessage());
                    hideProgress();
                    // 대화상자는 UI 스레드에서 표시
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                                    .setMessage(getString(R.string.msg_inet_fail))
                                    .setPositiveButton(activity.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    });
                }
            }
        });

        // showProgress creates at most one dialog, and the daemon flag keeps the fetch thread from
        // holding the process alive.
        showProgress();
        thread.setDaemon(true);
        thread.start();
    }

    // 이전글, 다음글로 이동
    private void navigateTo(int newIdx, int newItem, boolean changeOptions) {
        // Reselecting the shown page neither reloads it nor stops audio.
        if ((chapter == newIdx) && (page == newItem))
            return;

        // stop if already playing
        if (webPlayer != null)
            webPlayer.stop();
        else if (mp3Player.isPlaying())
            mp3Player.stop();

        // Page 0 steps back to the previous chapter's last page, and a page past the item count
        // steps to the next chapter's first page. For example, on page 7 of a 7-page chapter 3,
        // next gives 8 > 7, so it loads chapter 4 page 1. selectCategory runs first so getCount
        // reflects the new chapter, and both spinners are then moved to the matching 0-based
        // positions.
        if ( changeOptions ) {
            if (newItem == 0) {
                newIdx = newIdx - 1;
                selectCategory(newIdx);
                newItem = itemSpinner.getCount();
            } else if (itemSpinner.getCount() < newItem) {
                newIdx = newIdx + 1;
                selectCategory(newIdx);
                newItem = 1;
            }
            categorySpinner.setSelection(newIdx - 1);
            itemSpinner.setSelection(newItem - 1);
        }
        loadPage(newIdx, newItem);
    }

    /**
     * Stores the gesture start on the first DOWN or MOVE and its end on UP or CANCEL. touchActive
     * keeps later DOWN/MOVE events from overwriting an open gesture, and a new DOWN/MOVE made
     * while a start is still stored goes into endX/endY instead.
     */
    private void logTouchAction(final MotionEvent event)
    {
        Log.d(touchTag, "getWebViewAction_ItemContentView() {" + touchActive + "} >>> " + event + ")");
        if ( (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE) ) {
            // Queues a reset 500 ms out whenever no start is stored, so the gesture is cleared
            // even if no UP arrives.
            if ( (startX < 0) && (startY < 0) ) {
                // 0.5초 후에도 모션이 완료되지 않을 경우 초기화
                touchResetHandler.sendEmptyMessageDelayed(0, 500);
            }
            if ( touchActive )
                return;
            touchActive = true;
            if ( startX < 0 )
                startX = event.getX();
            else
                endX = event.getX();
            if ( startY < 0 )
                startY = event.getY();
            else
                endY = event.getY();

            Log.d(touchTag, "[Motion Start] {" + touchActive + "} >>> sX : " + startX + ", sY : " + startY +
                    " :: eX : " + endX + ", eY : " + endY);
        } else if ( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
            if ( ! touchActive )
                return;
            touchActive = false;
            endX = event.getX();
            endY = event.getY();

            Log.d(touchTag, "[Motion End] {" + touchActive + "} >>> X : " + endX + ", Y : " + endY);
        }
    }

    /**
     * Puts all gesture state back to -1 and inactive; logTouchAction queues it.
     */
    private final Handler touchResetHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(touchTag, "webViewTouchEventHandler() {" + touchActive + "} >>> sX : " + startX + ", sY : " + startY +
                    " :: eX : " + endX + ", eY : " + endY);
            touchActive = false;
            startX = -1;
            startY = -1;
            endX = -1;
            endY = -1;
        }
    };

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.msg_waiting));
        }
    }

    // 첫 글이면 이전글 비활성화, 마지막 글이면 다음글 비활성화
    private void updateNavButtons(int cate, int item) {
        // Next depends on the two spinners' counts: with 10 chapters and a 7-page chapter 10, page
        // 7 disables next. The result is right only while itemSpinner holds the current chapter's
        // list.
        boolean nextEnabled = false;
        boolean prevEnabled = true;
        if (cate == 1 && item == 1) {
            prevEnabled = false;
            nextEnabled = true;
        } else if (cate != categorySpinner.getCount() || item != itemSpinner.getCount()) {
            nextEnabled = true;
        }
        prevButton.setEnabled(prevEnabled);
        nextButton.setEnabled(nextEnabled);
    }

    /**
     * Clearing the field lets showProgress create a fresh dialog later, and a repeated call does
     * nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itembiblestory);
        AppUtil.keepScreenOn(activity);
        bindViews();
        // The chosen player also gets playbackHandler, and the call-state watcher is bound to that
        // same player.
        if (AppUtil.isNougatOrNewer()) {
            webPlayer = new MediaStreamController(true, (WebView)findViewById(R.id.webmp3), "biblestory", activity,
                    playButton, pauseButton, stopButton, loopButton, autoNextButton, null, null, playbackHandler);
            callWatcher = new CallStateWatcher(activity, webPlayer);
        } else {
            mp3Player = new Mp3StreamPlayer(true, "biblestory", activity,
                    playButton, pauseButton, stopButton, loopButton, autoNextButton, null, null, playbackHandler);
            callWatcher = new CallStateWatcher(activity, mp3Player);
        }

        ArrayAdapter<CharSequence> cateAdapter = ArrayAdapter.createFromResource(this,
                R.array.biblestory_cate, R.layout.spinner_1);
        cateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner = (Spinner)findViewById(R.id.spinCate);
        categorySpinner.setPrompt("대분류 선택");
        categorySpinner.setAdapter(cateAdapter);
        categorySpinner.setSelection(0);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if ( autoPlay )
                {
                    selectCategory(position+1);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                return;
            }
        });
        // chapter starts at 0, so selectCategory(1) loads chapter 1's list, and navigateTo(1, 1)
        // goes ahead because page is 0, showing the bundled first page.
        selectCategory(1);
        navigateTo(1, 1, false);
        autoPlay = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases whichever player onCreate created.
        callWatcher.unbind();
        if (mp3Player != null) {
            mp3Player.release();
        } else {
            webPlayer.release();
        }
        System.gc();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Multi-touch, and touches on any view other than webView, go to Activity's default
        // onTouchEvent, not to this class's override. WebView touches are recorded, and returning
        // false lets the WebView still handle them.
        if ( (v != null) && (event.getPointerCount() > 1) )
            return super.onTouchEvent(event);

        try
        {
            if ( (v != null) && (v != webView) )
            {
                Log.d(touchTag, "WevView... super.onTouchEvent(" + event + ")");
                return super.onTouchEvent(event);
            }
        }
        catch(Exception ex)
        {
            Log.d(touchTag, "WevView... tabItemWebview[] Err. " + ex.getMessage());
            return true;
        }
        logTouchAction(event);
        return v == null;
    }

    /**
     * Receives touches that no view consumed; multi-touch is consumed, and touchActive is cleared
     * first so each single-pointer event is recorded as a new start or end.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ( event.getPointerCount() > 1 )
            return true;
        touchActive = false;
        logTouchAction(event);
        return super.onTouchEvent(event);
    }

}
