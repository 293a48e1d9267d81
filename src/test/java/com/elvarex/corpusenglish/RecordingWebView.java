package com.elvarex.corpusenglish;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView is told to load, for pages that are sent several scripts in a row. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loaded.add(url);
		super.loadUrl(url);
	}
}
