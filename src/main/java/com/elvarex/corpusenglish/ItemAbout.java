/*
 * Shows a fixed web page in a WebView while keeping the screen on, with no other logic.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ItemAbout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_about);
		AppUtil.keepScreenOn(this);
		WebView webView = (WebView) findViewById(R.id.webItem);
		webView.loadUrl("http://homepage.example/app/pay1.html");
	}
}
