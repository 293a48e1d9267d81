/*
 * Displays the item_pic layout and calls AppUtil.keepScreenOn when created, nothing more.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.os.Bundle;

public class ItemPic extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_pic);
		AppUtil.keepScreenOn(this);
	}
}
