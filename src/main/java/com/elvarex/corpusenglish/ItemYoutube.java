/*
 * Plays the rows of one lesson step one at a time, using the list screen to cross step boundaries.
 * It reads the rows from the static items list that ItemVideo fills and starts at the position
 * passed in the intent. goTo skips header rows, which have empty codes. Going before the first row
 * or past the last sends VIDEO_PREV or VIDEO_NEXT; the list screen changes step, refreshes items
 * and the static category, step and boundary fields, and replies with YOUTUBE_STEP. StepReceiver
 * handles that reply by going to the first or last row, as movingNext says. Closing loads a blank
 * page first and finishes only after it has loaded, and lesson text is fetched on a worker thread
 * and delivered through textHandler.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemYoutube extends Activity {
	private boolean closing = false;
	private boolean textHidden = true;

	/**
	 * Shared with ItemVideo, which replaces it each time a step is loaded. It must be filled
	 * before this activity is created, because onCreate reads its size.
	 */
	public static ArrayList<HashMap<String, String>> items;
	private int position = 0;
	private int count = 0;
	/**
	 * Position whose text is in textView, or -1 when no text is loaded.
	 */
	private int loadedIndex = -1;

	private String currentCode;
	/**
	 * Filled from the intent in onCreate and later by setPlaylistInfo. loadText and
	 * updateNavButtons read these fields.
	 */
	public static int category;
	public static int step;
	public static boolean isFirst;
	public static boolean isLast;
	/**
	 * True plays inside the WebView. False opens each video through AppUtil.openUrl.
	 */
	private boolean useEmbed;
	/**
	 * Records the direction of the last boundary request, so StepReceiver knows whether to start
	 * at the first or the last row.
	 */
	private boolean movingNext;

	private Activity activity = this;
	private StepReceiver stepReceiver = null;
	private PhoneStateListener callListener = null;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired across repeated onResume and onPause
	 * calls.
	 */
	private boolean receiverRegistered = false;

	private WebView webView = null;

	private Button prevButton = null;
	private Button nextButton = null;
	private Button listButton = null;
	private Button textButton = null;
	private Button videoButton = null;
	private TextView textView = null;
	private ScrollView scrollView = null;

	private String getItemField(int index, String field) {
		// Callers keep index between 0 and count - 1; goTo checks the range before it reads a row.
		return items.get(index).get(field);
	}

	private void bindViews() {
		webView = (WebView) findViewById(R.id.webItem);

		prevButton = (Button) findViewById(R.id.btnPrev);
		nextButton = (Button) findViewById(R.id.btnNext);
		listButton = (Button) findViewById(R.id.btnList);
		textButton = (Button) findViewById(R.id.btnText);
		videoButton = (Button) findViewById(R.id.btnVideo);
		textView = (TextView) findViewById(R.id.txt01);
		scrollView = (ScrollView) findViewById(R.id.scroll1);

		prevButton.setOnClickListener(prevListener);
		nextButton.setOnClickListener(nextListener);
		listButton.setOnClickListener(listListener);
		textButton.setOnClickListener(textListener);

		// Without embedding, the video button reopens the current video, and the WebView is
		// narrowed to 10 pixels. It still loads the "?" media pages and the blank page that
		// closing depends on.
		if (!useEmbed) {
			videoButton.setOnClickListener(videoListener);
			videoButton.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams params = webView.getLayoutParams();
			params.width = 10;
			webView.setLayoutParams(params);
		}
	}

	private void goTo(int nPos) {
		goTo(nPos, false);
	}

	/**
	 * Called by ItemVideo just before it sends YOUTUBE_STEP.
	 */
	public static void setPlaylistInfo(int nCate, int nStep, boolean bFirst,
			boolean bLast) {
		category = nCate;
		step = nStep;
		isFirst = bFirst;
		isLast = bLast;
	}

	View.OnClickListener prevListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppUtil.logMessage("OnBtnPrev");
			// back is true so that header rows are skipped toward the start.
			goTo(position - 1, true);
		}
	};
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppUtil.logMessage("OnBtnNext");
			goTo(position + 1);
		}
	};
	View.OnClickListener listListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Loads the blank page with closing set, and PageClient then finishes the activity.
			stopVideo();
		}
	};
	View.OnClickListener textListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While textHidden is true this click shows the scroll view. Text is
			// fetched only then, and only if not yet loaded for this item.
			if (textHidden && (position != loadedIndex)) {
				loadText(position);
			}
			// The text button stays visible, and only the scroll view is toggled.
			applyTextState(!textHidden, true);
		}
	};
	View.OnClickListener videoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playVideo(currentCode);
		}
	};

	private void goTo(int nPos, boolean back) {
		AppUtil.logMessage(String.format("go : %d / %d", nPos, count));
		// With count 5, nPos -1 requests the previous step and nPos 5 requests the next one.
		if (nPos < 0) {
			requestPrevVideo();
			return;
		}
		if (nPos > count - 1) {
			requestNextVideo();
			return;
		}

		String code = getUrl(nPos);
		if (!code.equals("")) {
			// Each new row starts with its text hidden, and the text button is shown only when the
			// row has text.
			applyTextState(true, hasText(nPos));

			position = nPos;
			currentCode = code;
			playVideo(code);
			// Runs after position is updated, because the button states depend on it.
			updateNavButtons();
		} else {
			// Skip playlist header rows in the direction of travel
			goTo(back ? nPos - 1 : nPos + 1, back);
		}
	}

	private void loadPage(String url) {
		webView.loadUrl(url);
	}

	private void setTextButtonVisible(boolean visible) {
		textButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * textHidden true sets the scroll view GONE, and false sets it VISIBLE.
	 */
	private void applyTextState(boolean textHidden, boolean buttonVisible) {
		this.textHidden = textHidden;
		setTextButtonVisible(buttonVisible);
		onTextVisibilityChanged(textHidden);
		scrollView.setVisibility(textHidden ? View.GONE : View.VISIBLE);
	}

	private String getUrl(int nPos) {
		return getItemField(nPos, "url");
	}

	private boolean hasText(int nPos) {
		return !getItemField(nPos, "txt").equals("");
	}

	private void updateNavButtons() {
		// The previous button is disabled only at row 0 of the very first step. Elsewhere it stays
		// enabled because goTo can cross into another step.
		prevButton.setEnabled(!isFirst || position != 0);
		nextButton.setEnabled(!isLast || position < count - 1);
	}

	private void playVideo(String code) {
		// A code starting with "?" is a query string for a media page rather than a video id.
		if (code.startsWith("?")) {
			AppUtil.logMessage("youtube->Media : http://203.0.113.10/vid.php" + code);

			loadPage("http://203.0.113.10/vid.php" + code);
			return;
		}

		if (!useEmbed) {
			AppUtil.openUrl(activity, "http://youtu.be/" + code);
		} else {
			loadPage("http://www.youtube.com/embed/" + code);
		}

	}

	private void onTextVisibilityChanged(boolean flag) {
	}

	private void stopVideo() {
		// closing tells onPageFinished to schedule finish once the blank page has loaded.
		closing = true;

		webView.loadUrl("about:blank");
	}

	private void clearWebView(boolean reload) {
		webView.loadUrl("about:blank");
	}

	private void requestPrevVideo() {
		movingNext = false;

		Intent i = new Intent();
		i.setAction("com.elvarex.corpusj.VIDEO_PREV");
		sendBroadcast(i);
	}

	private void loadText(int nIndex) {
		AppUtil.logMessage("loadText");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// param1 is category_step and param2 the 1-based item. Category 2, step 3,
					// index 4 sends param1=2_3&param2=5.
					String res = AppUtil.postFormLines("http://lessons-server.example/mobile/app/get.php", 
							"key=videolessons&" + String.format("param1=%d_%d&param2=%d", category, step, nIndex + 1));

					// msg.what carries the index, so textHandler records which row's text arrived.
					Message msg = textHandler.obtainMessage(nIndex);

					Bundle bun = new Bundle();
					bun.putString("res", res);
					msg.setData(bun);
					textHandler.sendMessage(msg);
				} 
				catch (Exception e) {
					AppUtil.logMessage("loadText ERROR ; "
							+ String.format("param1 ; %d_%d, param2 ; %d", category, step, nIndex + 1));
					// textView belongs to the UI thread, so the failure path runs there. It resets
					// loadedIndex so that showing the text again retries the request.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textView.setText("");
							loadedIndex = -1;
						}
					});
				}
			}
		}).start();
	}

	private void requestNextVideo() {
		movingNext = true;

		Intent i = new Intent();
		i.setAction("com.elvarex.corpusj.VIDEO_NEXT");
		sendBroadcast(i);
	}

	private Handler closeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AppUtil.logMessage("handler_close");
			finish();
		}
	};
	private Handler blankHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			clearWebView(false);
		}
	};
	private Handler textHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Records the row whose text is now shown, so the text button does not fetch that row
			// again.
			loadedIndex = msg.what;
			textView.setText(msg.getData().getString("res"));
		}
	};

	@Override
	public void onBackPressed() {
		// Back does not finish at once; it closes the same way the list button does.
		stopVideo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_youtube);

		AppUtil.keepScreenOn(activity);

		stepReceiver = new StepReceiver();

		useEmbed = AppUtil.isOsMajorAboveTwo(activity);
		bindViews();

		Bundle bun = getIntent().getExtras();
		bun.getString("code");
		position = bun.getInt("pos");
		// The count comes from the shared list, not from the intent.
		count = items.size();

		category = bun.getInt("cate");
		step = bun.getInt("step");
		isFirst = bun.getBoolean("isFirst");
		isLast = bun.getBoolean("isLast");

		webView.getSettings().setPluginState(
				WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new PageClient());

		// If the start row is a header, goTo moves forward to the next playable row.
		goTo(position);

		// Stop playback when a call comes in or is answered
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.listen(callListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state,
							String incomingNumber) {
						switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							break;
						case TelephonyManager.CALL_STATE_RINGING:
						case TelephonyManager.CALL_STATE_OFFHOOK:
							if (webView != null) {
								stopVideo();
							}
							break;
						}
					}
				}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.listen(callListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AppUtil.logMessage("ItemYoutube :: onPause");

		// Blanking the page stops playback while the screen is not visible.
		if (webView != null)
			clearWebView(true);
		if (receiverRegistered) {
			unregisterReceiver(stepReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed, so step replies are handled only while this screen is in
		// the foreground.
		if (!receiverRegistered) {
			registerReceiver(stepReceiver, new IntentFilter(
					"com.elvarex.corpusj.YOUTUBE_STEP"));
			receiverRegistered = true;
		}
	}

	public class PageClient extends WebViewClient {
		public PageClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarIndeterminateVisibility(false);
			AppUtil.logMessage("PageRead - Finish:" + url);
			if (closing) {
				closing = false;
				AppUtil.logMessage("Web Close Finish");
				// Finishes 50 ms after the blank page has loaded.
				closeHandler.sendEmptyMessageDelayed(1, 50L);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			AppUtil.logMessage("PageRead - Start:" + url);
		}
	}

	protected class StepReceiver extends BroadcastReceiver {
		protected StepReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().substring(0, "com.elvarex.corpusj.YOUTUBE_".length())
					.equals("com.elvarex.corpusj.YOUTUBE_")) {
				String action = intent.getAction().substring(
						"com.elvarex.corpusj.YOUTUBE_".length());
				if (action.equals("STEP")) {
					// items now holds the new step's list, so count must be refreshed and the
					// text loaded for the old step's position forgotten.
					count = items.size();
					loadedIndex = -1;
					// Going forward starts at the new step's first row; going back starts at its
					// last row.
					if (movingNext) {
						goTo(0);
					} else {
						goTo(count - 1);
					}
				}
			}
			System.gc();
		}
	}
}
