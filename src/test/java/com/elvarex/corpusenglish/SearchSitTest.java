/*
 * Tests SearchSit against a local ContentServer that is started before and stopped after each
 * test. start also empties the corpus_search table, so history from an earlier test never shows.
 * Searches wait for the page's loadDataWithBaseURL. bridge calls methods on the page's android
 * JavaScript interface as the page itself would, then idles the main looper so the UI work they
 * post has run before asserting.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import contentserver.ContentServer;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SearchSitTest {
	ContentServer server;
	SearchSit sit;

	@Before
	public void start() throws Exception {
		server = startServer();
		// The history table is shared between tests through the database, so it is cleared here
		// rather than per activity.
		new ConfigDatabase(RuntimeEnvironment.getApplication()).execSql("DELETE FROM corpus_search");
	}

	@After
	public void stop() {
		server.stop();
	}

	ShadowWebView page() {
		return shadowOf((WebView) sit.findViewById(R.id.webSit));
	}

	/**
	 * getMethod needs the exact parameter types and finds public methods only. setAccessible lets
	 * the call through even when the bridge class itself is not public.
	 */
	void bridge(String name, Class<?>[] types, Object... args) throws Exception {
		Object b = page().getJavascriptInterface("android");
		Method m = b.getClass().getMethod(name, types);
		m.setAccessible(true);
		m.invoke(b, args);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void searchShowsTheSituationPageAndItsBridgeWorks() throws Exception {
		sit = open(SearchSit.class, intent(SearchSit.class).putExtra("kwd", "체크인").putExtra("lang", true));
		idleUntil(() -> page().getLastLoadDataWithBaseURL() != null);
		assertTrue(page().getLastLoadDataWithBaseURL().data.contains("공항에서 체크인하기"));
		// The place field goes empty in kwd and the searched words go form-encoded in kwd2, under
		// the corpus_situation key.
		assertEquals("key=corpus_situation&kwd=&kwd2=%EC%B2%B4%ED%81%AC%EC%9D%B8", server.lastBody.get("/mobile/corpusj/get.php"));
		// While the situation page shows, the search layout is hidden.
		assertEquals(View.GONE, sit.findViewById(R.id.layoutItem).getVisibility());

		bridge("ttsVoice", new Class<?>[] { String.class, String.class }, "Here is my passport.", "en");
		assertEquals("Here is my passport.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// A false second argument leads to an ACTION_DIAL intent carrying the number as tel: data,
		// not a direct call.
		bridge("phoneCall", new Class<?>[] { String.class, boolean.class }, "0212345678", false);
		Intent dial = nextStarted(sit);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		// goSearchHome swaps the views back to the search layout and hides the page, but the
		// activity keeps running.
		bridge("goSearchHome", new Class<?>[0]);
		assertEquals(View.VISIBLE, sit.findViewById(R.id.layoutItem).getVisibility());
		assertEquals(View.GONE, sit.findViewById(R.id.webSit).getVisibility());
		assertFalse(sit.isFinishing());
	}

	@Test
	public void emptyFieldsAndUnknownSituationsAreToldByToast() {
		sit = open(SearchSit.class, intent(SearchSit.class).putExtra("kwd", ""));
		// btnOK1 with both fields empty is refused at once. btnOK2 with only a place goes to the
		// server, and its empty answer gives the no-results toast.
		sit.findViewById(R.id.btnOK1).performClick();
		assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) sit.findViewById(R.id.edtPlace)).setText("우주");
		sit.findViewById(R.id.btnOK2).performClick();
		idleUntil(() -> "검색 결과가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void historyFillsBothFieldsAfterAskingAndIsDeletedAll() {
		sit = open(SearchSit.class, intent(SearchSit.class).putExtra("kwd", ""));
		EditText place = sit.findViewById(R.id.edtPlace), doing = sit.findViewById(R.id.edtDo);
		place.setText("식당");
		doing.setText("주문");
		sit.findViewById(R.id.btnOK1).performClick();
		idleUntil(() -> page().getLastLoadDataWithBaseURL() != null);
		assertTrue(page().getLastLoadDataWithBaseURL().data.contains("식당에서 주문하기"));
		// Back leaves the page and returns to the history list.
		sit.onBackPressed();
		// the host gives a WebView no bounds: the history covers the place that the page fills
		assertTrue(covers(sit.findViewById(R.id.layoutItem), (View) sit.findViewById(R.id.webSit).getParent()));
		doing.setText("계산");
		// Only the search that was actually run is kept, so there is one row.
		ListView list = rows(sit, R.id.listItem);
		assertEquals(1, list.getCount());
		// Clicking a row asks first; confirming restores both saved fields, overwriting the text
		// just typed into doing.
		clickRow(list, 0);
		press(waitForAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("식당", place.getText().toString());
		assertEquals("주문", doing.getText().toString());

		// Deleting everything after confirming leaves the empty-history message visible.
		sit.findViewById(R.id.btnDelete).performClick();
		press(waitForAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, sit.findViewById(R.id.textMsg).getVisibility());
	}
}
