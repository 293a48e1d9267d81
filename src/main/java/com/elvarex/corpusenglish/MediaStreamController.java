/*
 * Plays audio hosted in a WebView page: the controller builds an encrypted query, loads it under
 * urlPrefix, and sends play, stop and pause to the page as JavaScript calls. The page reports back
 * through the CorpusMedia bridge. OnInit marks the page ready and OnComplete signals the end, and
 * both are routed through messageHandler after a delay. On completion, the loop, count and repeat
 * settings decide whether to reload, restart or stop, and whether to notify the caller's Handler
 * with msgPause and the repeat mode. The caller's Handler also hears msgPlay when the loop toggle
 * changes.
 */
package com.elvarex.corpusenglish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.net.URLEncoder;

public class MediaStreamController {

	/**
	 * Prepended to every generated query in loadUrl; since the query starts with "?", this holds
	 * the page address without a query.
	 */
	public static String urlPrefix = "";

	private WebView webView = null;
	private Handler controlHandler = null;
	private Context context = null;
	private ImageButton playButton = null, pauseButton = null, stopButton = null;
	private Button countButton = null, repeatButton = null, loopButton = null;
	private SeekBar progressBar = null;
	/**
	 * mediaKey is sent as key= in every request; param1 and param2 are set by setParams.
	 */
	private String mediaKey = "", param1 = "", param2 = "";
	private int duration = 0;
	public boolean korean = false;
	/**
	 * The encoded query last loaded; loadUrl compares against it to replay instead of reloading,
	 * and loadBlank clears it.
	 */
	private String lastRequest = "";
	/**
	 * ready is set by the page's OnInit and cleared by loadBlank. fixedParams chooses between
	 * sending param1 and param2 as given or sending the loop flag in the param1 slot.
	 */
	private boolean usingCustomQuery = false, fixedParams = false, ready = false, destroyed = false;
	private boolean loopOption = true, paused = false, countOption = false;
	/**
	 * Completions counted by reachedLoopLimit; reset to 0 by the play click and by setParams.
	 */
	private int loopCount = 0;
	public boolean pendingPlay = false;
	/**
	 * Repeat modes double as indexes into the repeat dialog and toast string arrays.
	 */
	public final short modeNone = 0, modeSingle = 1, modeLoop = 2;
	/**
	 * messageHandler acts on msgPlay and msgComplete; msgPlay and msgPause also go to the caller's
	 * Handler, with arg1 carrying the loop flag or the repeat mode.
	 */
	public final int msgPlay = 1, msgPause = 2, msgStop = 3, msgComplete = 4;
	/**
	 * nextMode records how the current page was loaded and is updated only when fixedParams is
	 * false; repeatMode is the choice from the repeat dialog.
	 */
	private short nextMode = modeNone, repeatMode = modeNone;

	// Ctor
	public MediaStreamController(boolean fixed, WebView wv, String aMediaKey, Context context_,
								 ImageButton playBtn, ImageButton pauseBtn, ImageButton stopBtn, Button countBtn, Button repeatBtn, Button loopBtn,
								 SeekBar progBar, Handler handler) {

		webView = wv;
		mediaKey = aMediaKey;
		context = context_;
		playButton = playBtn;
		pauseButton = pauseBtn;
		stopButton = stopBtn;
		countButton = countBtn;
		repeatButton = repeatBtn;
		loopButton = loopBtn;
		progressBar = progBar;
		controlHandler = handler;
		fixedParams = fixed;

		playButton.setOnClickListener(playClickListener);
		pauseButton.setOnClickListener(pauseClickListener);
		stopButton.setOnClickListener(stopClickListener);

		if(loopButton != null) {
			loopButton.setOnClickListener(loopToggleListener);
			// The loop toggle starts on, matching loopOption's initial true.
			setButtonState(true, loopButton);
		}

		if(countButton != null) {
			countButton.setOnClickListener(countToggleListener);
		}

		if(repeatButton != null) {
			repeatButton.setOnClickListener(repeatModeListener);
		}

		if(progressBar != null) {
			progressBar.setMax(99);
			progressBar.setOnSeekBarChangeListener(seekBarListener);
		}

		wv.setWebViewClient(pageClient);
		wv.setWebChromeClient(chromeClient);
		// The page calls Java through the name CorpusMedia; JavaScript must be enabled for that
		// bridge and for the javascript: URLs used by play, stop and pause.
		wv.addJavascriptInterface( new JsMediaBridge(), "CorpusMedia");
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);

		// Only play is enabled until playback starts.
		setButtonsEnabled(true, false, false);
	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Pause and stop are enabled at once, but they do nothing until OnInit sets ready.
			setButtonsEnabled(false, true, true);
			loopCount = 0;
			// With no ready page, the page is loaded and OnInit later schedules msgPlay, which
			// starts playback.
			if(ready)
				play();
			else
				load(true);
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			stop();
		}
	};

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			pause();
		}
	};

	private View.OnClickListener loopToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loopOption = !loopOption;
			setButtonState(loopOption, loopButton);
			// The caller's Handler gets msgPlay with arg1 1 or 0. The current page is not
			// reloaded, so the new setting takes effect on the next load.
			postMessage(msgPlay, loopOption ? 1 : 0, 0);
		}
	};

	private View.OnClickListener countToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			countOption = !countOption;
			setButtonState(countOption, countButton);
		}
	};

	private View.OnClickListener repeatModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Resources res = context.getResources();
			final String[] repModeArr = res.getStringArray(R.array.repeat_mode);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.repeat_mode);
			builder.setItems(repModeArr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface o, int selIdx) {
					// The dialog index is used directly as the repeat mode. Both string arrays
					// must list modes in the order modeNone, modeSingle, modeLoop.
					setRepeatMode((short)selIdx);
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private void postMessage(int what, int arg1, int arg2) {
		postMessage(what, arg1, arg2, null);
	}

	private void postMessage(int what, int arg1, int arg2, Bundle data) {
		// Sends to the Handler passed to the constructor, not to messageHandler.
		Message msg = controlHandler.obtainMessage();
		msg.setData(data);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		controlHandler.sendMessage(msg);
	}

	private void setRepeatMode(short mode) {
		// The toast reads repeat_mode_k while the dialog reads repeat_mode; both are indexed by
		// the mode value.
		String[] repModeArr = context.getResources().getStringArray(R.array.repeat_mode_k);
		AppUtil.showToastText(context, context.getString(R.string.repeat_mode) + " : " + repModeArr[mode]);
		repeatMode = mode;
		setButtonState(mode != modeNone, repeatButton);
	}

	public static void setButtonState(boolean positive, Button button) {
		int rsc = (positive) ? android.R.drawable.presence_online : android.R.drawable.presence_invisible;
		if(positive)
			button.setTextColor(Color.BLACK);
		else
			button.setTextColor(0xFF222222);
		button.setBackgroundResource(rsc);
	}

	private boolean hasRepeatMode() {
		return repeatMode != modeNone;
	}

	/**
	 * Page JavaScript calls these methods on a WebView background thread. Each one hands its work
	 * off through scheduleMessage rather than touching views directly.
	 */
	private class JsMediaBridge {

		@JavascriptInterface
		public void OnInit() {
			AppUtil.logMessage(" - new connect OK.");
			ready = true;
			// Playback starts 333 ms after OnInit; this is how a play click that had to load the
			// page ends up playing.
			scheduleMessage(msgPlay);
		}

		@JavascriptInterface
		public void OnComplete() {
			AppUtil.logMessage("JavaCorpusMedia::OnComplete");
			scheduleMessage(msgComplete);
		}

		@JavascriptInterface
		public void dlog(String text) {
			AppUtil.logMessage(text);
		}
	}

	private WebViewClient pageClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			AppUtil.logMessage("MP3StreamWeb ; onPageFinished ; " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the controller, so
	 * play and onComplete run on that thread.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case msgPlay:
					play();
					break;
				case msgComplete:
					onComplete();
					break;
			}
		}
	};

	private void onComplete() {

		AppUtil.logMessage("MP3StreamWeb::complete");
		// Custom-query loads never loop, count or repeat; their completion only stops playback.
		if(usingCustomQuery) { // true if otherParams is not empty
			stop();
			return;
		}

		boolean replay, useRepeatMode = false;
		// A looped load (modeLoop) is reloaded once without the loop flag when it ends. That reload
		// records modeSingle, so the next completion falls through to the count and repeat logic
		// instead of reloading again.
		if(!fixedParams && nextMode == modeLoop ) { // reload without loop
			loadWithMode(true, modeSingle);
			return;
		}

		// With count on, each completion calls reachedLoopLimit. At loopCount 1 and 2 the track
		// restarts. At 3 playback stops, and if a repeat mode is set, the caller is also notified.
		if(countOption) {
			AppUtil.logMessage("media LOOP COUNT : " + String.valueOf(loopCount));
			if(hasRepeatMode()) {
				AppUtil.logMessage("media OPTION BOTH ON");
				replay = !reachedLoopLimit();
				useRepeatMode = !replay;
				AppUtil.logMessage("media LOOP COUNT : " + String.valueOf(loopCount));
			}
			else {
				replay = !reachedLoopLimit();
				useRepeatMode = false;
			}
		}
		else {
			replay = false;
			useRepeatMode = hasRepeatMode();
		}

		if(replay) {
			restartPlayback();
		}
		else if(useRepeatMode) {
			stop();
			// The caller's Handler receives msgPause with arg1 set to repeatMode, after playback
			// has already stopped.
			postMessage(msgPause, repeatMode, 0);
		}
		else {
			stop();
		}
	}

	public void release() {
		destroyed = true;
		messageHandler.removeCallbacksAndMessages(null);
		// Pending delayed messages are dropped before the WebView is destroyed.
		webView.destroy();
	}

	// posts the message after a short delay
	public void scheduleMessage(int msgId) {
		long delayMs = 333;
		messageHandler.sendEmptyMessageDelayed(msgId, delayMs);
	}

	public void connectTo(String queryString) {
		setParams(queryString, "");
	}

	/**
	 * A blank page is loaded instead of the new media, so nothing plays until the play button is
	 * pressed; nextMode and loopCount start fresh for the new item.
	 */
	public void setParams(String p1, String p2) {
		param1 = p1;
		param2 = p2;
		loadBlank();
		nextMode = modeNone;
		loopCount = 0;
		setButtonsEnabled(true, false, false);
	}

	public void setButtonsEnabled(boolean bPlay, boolean bPause, boolean bStop) {
		playButton.setEnabled(bPlay);
		playButton.setColorFilter(bPlay ? Color.BLUE : Color.GRAY);
		pauseButton.setEnabled(bPause);
		pauseButton.setColorFilter(bPause ? Color.BLUE : Color.GRAY);
		stopButton.setEnabled(bStop);
		stopButton.setColorFilter(bStop ? Color.RED : Color.GRAY);
	}

	public boolean load(boolean usePlay) {
		return loadWithMode(usePlay, modeNone);
	}

	public boolean loadWithMode(boolean usePlay, short nextMode_) {
		return loadUrl(usePlay, nextMode_, "");
	}

	public boolean loadUrl(boolean usePlay, short nextMode_, String otherParams) {
		String url = "";
		// modeNone defers to the loop toggle. An explicit mode loops only for modeLoop.
		boolean bLoop = (nextMode_ == modeNone) ? loopOption : nextMode_ == modeLoop;

		if(!otherParams.equals("")) { // custom query
			url = "key=" + mediaKey + "&" + otherParams;
			usingCustomQuery = true;
		}
		else {
			if(fixedParams)
				url = "key=" + mediaKey + "&param1=" + param1 + "&param2=" + param2;
			else
				url = "key=" + mediaKey + "&" + String.format("param1=%d", (bLoop) ? 1 : 0) + "&param2=" + param1;
			// This checks loopOption, not bLoop, so a modeSingle reload still carries kor while
			// the toggle is on.
			if(korean && loopOption)
				url += "&kor=1";
			usingCustomQuery = false;
		}

		///// AES encrypt
		try {
			// Each name=value pair ends up on its own line before encryption, and the ciphertext
			// is sent URL-encoded as src.
			url = url.replace("&", "\n"); // every line start with param
			url = AesCrypto.encrypt(url);

			url = "?get=1&src=" + URLEncoder.encode(url, "UTF-8");
		} catch(Exception e) {
			AppUtil.logMessage("MP3StreamWeb AES error ; " + e.getMessage());
		}

		AppUtil.logMessage("MP3StreamWeb" + " connect ; " + url);
		// A play request for the page that is already loaded just plays it; without usePlay the
		// same query is loaded again.
		if(usePlay && lastRequest.equals(url)) {
			AppUtil.logMessage(" - already using");
			play();
			return true;
		}

		webView.loadUrl(urlPrefix + url);
		lastRequest = url;

		// nextMode remembers how this page was loaded. modeNone resolves from loopOption to
		// modeLoop or modeSingle, which onComplete relies on.
		if(!fixedParams) {
			if(nextMode_ == modeNone)
				nextMode_ = (loopOption) ? modeLoop : modeSingle;
			nextMode = nextMode_;
		}
		else
			AppUtil.logMessage(" - duration ; " + String.valueOf(duration));

		return true;
	}

	public void loadBlank() {
		// Clearing ready makes stop and pause no-ops and makes the play button load the page again
		// until the page calls OnInit. The blank page holds no request, so the next one loads
		// even if it is the same.
		ready = false;
		lastRequest = "";
		webView.loadUrl("about:blank");
	}

	public void disableButtons() {
		setButtonsEnabled(false, false, false);
	}

	// true if a play is pending while a repeat mode is set; clears the pending flag
	public boolean consumePending() {
		boolean ret = hasRepeatMode() && pendingPlay;
		pendingPlay = false;
		return ret;
	}

	public boolean reachedLoopLimit() {
		// The count rises before the check, so this returns false on the first two calls and true
		// from the third call on; only play clicks and setParams reset it.
		loopCount++;
		if(loopCount >= 3) {
			return true;
		}
		return false;
	}

	public void play() {
		// Runs the page's ce_play function without checking ready; it is reached after OnInit or
		// from the play button when ready is true.
		webView.loadUrl("javascript:ce_play()");
		paused = false;
	}

	public void stop() {
		if(!ready)
			return;

		webView.loadUrl("javascript:ce_stop()");
		paused = false;
		setButtonsEnabled(true, false, false);
	}

	public void pause() {
		if(!ready)
			return;

		webView.loadUrl("javascript:ce_pause()");
		paused = true;
		setButtonsEnabled(true, false, true);
	}

	public void restartPlayback() {
		// Stops and then plays in one javascript: URL, leaving button states as they are.
		webView.loadUrl("javascript:ce_stop(); ce_play();");
	}
}
