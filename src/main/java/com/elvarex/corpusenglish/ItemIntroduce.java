/*
 * Shows a bundled HTML page from the app assets in a WebView, keeps the screen on, and passes menu
 * button clicks to AppUtil.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class ItemIntroduce extends Activity {
	public void mOnClick(View v) {
		if (AppUtil.handleMenuClick(this, v))
			return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_introduce);       
    
		AppUtil.keepScreenOn(this);	// Screen turn off disabled.		 
		
		WebView webView = (WebView) findViewById(R.id.webItem);
		webView.loadUrl("file:///android_asset/html/introduce.html");
	}
}
