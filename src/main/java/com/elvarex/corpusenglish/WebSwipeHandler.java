/*
 * Turns horizontal swipes on a WebView into clicks on the previous or next button. ACTION_DOWN
 * records the start point, and ACTION_UP measures the movement. A mostly horizontal move clicks
 * next when it goes leftward and previous when it goes rightward, but only if that button is
 * enabled. The listener always returns false, so the WebView still handles every touch itself.
 */
package com.elvarex.corpusenglish;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

public class WebSwipeHandler {
	
	private WebView webView = null;
	private ImageButton prevButton = null, nextButton = null;
	/**
	 * When false, the listener ignores all touches.
	 */
	private boolean enabled = true;
	private float downX = 0, downY = 0;

	// Ctor
	public WebSwipeHandler(WebView wv, ImageButton prevButton_, ImageButton nextButton_) {
		webView = wv;
		webView.setOnTouchListener(touchListener);
		WebSettings mWebViewSettings = webView.getSettings();
		mWebViewSettings.setSupportZoom(false);
		mWebViewSettings.setBuiltInZoomControls(false);

		prevButton = prevButton_;
		nextButton = nextButton_;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(!enabled)
				return false;

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					AppUtil.logMessage("WebItemPage::DOWN");
					downX = event.getX();
					downY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					float deltaX = Math.abs(downX - event.getX());
					float deltaY = Math.abs(downY - event.getY());
					AppUtil.logMessage("WebItemPage::UP :: " + String.format("%f - %f / %f - %f = %f, %f", downX, event.getX(), downY, event.getY(), deltaX, deltaY));
					// For example, down at (300,200) and up at (200,230) gives deltaX 100 and
					// deltaY 30. That passes all three checks, and since X decreased, next is
					// clicked.
					if(deltaX > deltaY && deltaX > 50 && deltaY < 150) {
						if(downX > event.getX()) {
							if(nextButton.isEnabled()) {
								nextButton.performClick();
								return false;
							}
						}
						else if(prevButton.isEnabled()) {
							prevButton.performClick();
							return false;
						}
					}
					break;
			}

			return false;
		}
	};
}
