/*
 * Robolectric tests for the ItemGlosee screen, which uses two web views: web1 shows the search
 * page and the printed results, and web2 loads each row's page in turn and reports that row's
 * items through the bridge registered as "METACUS". The tests mark a page as loaded by calling the
 * web view client's onPageFinished themselves, advance the main looper so delayed scripts run, and
 * then call the bridge methods directly, as the page's script would. The RecordingWebView shadow
 * records every URL loaded and keeps the registered bridge. Each test opens the screen with
 * launch(), and close() runs after every test, so screen must be set by then.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GloseeTest {
	/**
	 * Assigned from launch() by the tests that inspect views; web(), metacus() and pageFinished()
	 * all read it, so it must be set before any of them is called.
	 */
	ItemGlosee glosee;
	ActivityController<ItemGlosee> screen;

	@Before
	public void data() throws Exception {
		installData();
		// The field is static and no init answer is fetched in these tests, so it is set here;
		// otherLanguages… expects "javascript:getTrans()" built from this value.
		SearchWord.transKwdScript = "getTrans()"; // as init's answer sets it
	}

	/** The screen as the app starts it; each test closes it, as the app's user does. */
	ItemGlosee launch(Intent intent) {
		// setup() runs create, start and resume, so the first URL is already loaded when this
		// returns.
		screen = Robolectric.buildActivity(ItemGlosee.class, intent).setup();
		return screen.get();
	}

	@After
	public void close() {
		// Runs posted work before the activity is destroyed, so nothing queued runs against a
		// destroyed screen.
		ShadowLooper.idleMainLooper();
		screen.pause().stop().destroy();
	}

	RecordingWebView web(int id) {
		// Returns the RecordingWebView shadow behind the view, which holds the loaded URL list.
		return Shadow.extract(glosee.findViewById(id));
	}

	ItemGlosee.MetacusBridge metacus(int id) {
		// The cast holds only if the screen registered an ItemGlosee.MetacusBridge under
		// "METACUS".
		return (ItemGlosee.MetacusBridge) web(id).getJavascriptInterface("METACUS");
	}

	void pageFinished(int id) {
		// Passes the last loaded URL as the finished page's URL, which is what the screen's client
		// sees after a real load.
		web(id).getWebViewClient().onPageFinished((WebView) glosee.findViewById(id), web(id).getLastLoadedUrl());
	}

	/** The row's page loads, its title script runs and puts the given items. */
	void rowPage(String url, String[]... items) {
		assertEquals(url, web(R.id.web2).getLastLoadedUrl());
		pageFinished(R.id.web2);
		// The title script is checked only after 1000 ms of looper time, so the screen's delay
		// before running it can be at most that.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("javascript:try{mtcs_title()}catch(t){METACUS.mtcs_err(t)}", web(R.id.web2).getLastLoadedUrl());
		// Each array supplies the four bridge arguments in order; an array shorter than four
		// throws.
		for (String[] i : items)
			metacus(R.id.web2).mtcs_put(i[0], i[1], i[2], i[3]);
		// Ends the row: the screen then prints the row's items into web1 and goes on to the next
		// row.
		metacus(R.id.web2).mtcs_finish();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void koreanSearchRunsEveryRowAndPrintsItsItems() {
		glosee = launch(intent(ItemGlosee.class).putExtra("kwd", "사과"));
		// Without an "eng" extra the search uses lang=0, and the keyword is percent-encoded as
		// UTF-8.
		assertEquals("http://search.example/metacus/m.php?lang=0&kwd=%EC%82%AC%EA%B3%BC", web(R.id.web1).getLastLoadedUrl());
		pageFinished(R.id.web1);
		rowPage("http://dict.example/ko?q=%EC%82%AC%EA%B3%BC", new String[] { "n.", "사과", "apple", "It's an apple." });
		// One row prints as begin, one input per item and finish. The apostrophe reaches the
		// script escaped with a backslash, so the quoted argument stays whole.
		assertEquals(Arrays.asList("javascript:metacus_begin('dict')",
				"javascript:metacus_input('dict', 'n.', '사과', 'apple', 'It\\'s an apple.')",
				"javascript:metacus_finish();"),
				web(R.id.web1).loaded.subList(web(R.id.web1).loaded.size() - 3, web(R.id.web1).loaded.size()));
		int printed = web(R.id.web1).loaded.size();
		// A row without items prints nothing into web1, not even begin or finish.
		rowPage("http://news.example/ko?q=%EC%82%AC%EA%B3%BC"); // no items: nothing printed
		assertEquals(printed, web(R.id.web1).loaded.size());
		// web2 still holds the script URL, which means no further row page was loaded after the
		// last row.
		assertTrue(web(R.id.web2).getLastLoadedUrl().startsWith("javascript:try{")); // no more rows to load
	}

	@Test
	public void aClosedSearchLeavesNoLoadingBehindForTheNext() {
		launch(intent(ItemGlosee.class).putExtra("kwd", "사과"));
		// Closing must take down this screen's loading dialog; the next launch then has to show a
		// dialog of its own.
		close();
		Dialog old = ShadowDialog.getLatestDialog();
		glosee = launch(intent(ItemGlosee.class).putExtra("kwd", "사과"));
		assertNotSame(old, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scriptErrorSkipsToTheNextRow() {
		glosee = launch(intent(ItemGlosee.class).putExtra("kwd", "사과"));
		pageFinished(R.id.web1);
		pageFinished(R.id.web2);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		int before = web(R.id.web1).loaded.size();
		// An error from the title script drops the row: nothing is printed and the next row's page
		// is loaded.
		metacus(R.id.web2).mtcs_err("TypeError");
		ShadowLooper.idleMainLooper();
		assertEquals(before, web(R.id.web1).loaded.size());
		assertEquals("http://news.example/ko?q=%EC%82%AC%EA%B3%BC", web(R.id.web2).getLastLoadedUrl());
	}

	@Test
	public void otherLanguagesTranslateTheKeywordFirst() {
		// With eng=1 the keyword is translated in web2 first; in the translate URL it stays
		// unencoded after the '#'.
		glosee = launch(intent(ItemGlosee.class).putExtra("kwd", "사과").putExtra("eng", 1));
		assertEquals("http://translate.google.co.kr/m/translate?hl=ko#ko/en/사과", web(R.id.web2).getLastLoadedUrl());
		pageFinished(R.id.web2);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("javascript:getTrans()", web(R.id.web2).getLastLoadedUrl());
		// The translation comes back through the bridge, and within 10 ms web1 searches for it
		// with lang=1.
		metacus(R.id.web2).getTransKwd("apple");
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		assertEquals("http://search.example/metacus/m.php?lang=1&kwd=apple", web(R.id.web1).getLastLoadedUrl());
		pageFinished(R.id.web1);
		rowPage("http://dict.example/en?q=apple", new String[] { "n.", "apple", "사과", "" });
		assertEquals("javascript:metacus_finish();", web(R.id.web1).getLastLoadedUrl());

		// A language button starts a new translation into that button's language.
		glosee.findViewById(R.id.btnLang3).performClick(); // Japanese: its own translation
		assertEquals("http://translate.google.co.kr/m/translate?hl=ko#ko/ja/사과", web(R.id.web2).getLastLoadedUrl());
	}

	@Test
	public void buttonsPanelVoiceAndEmptyKeyword() {
		// No "kwd" extra. While edtKwd has no focus, OK starts speech recognition; once it is
		// focused and empty, OK shows a toast instead.
		glosee = launch(intent(ItemGlosee.class));
		EditText kwd = glosee.findViewById(R.id.edtKwd);
		glosee.findViewById(R.id.btnOK).performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, nextStarted(glosee).getAction());
		kwd.requestFocus();
		glosee.findViewById(R.id.btnOK).performClick();
		assertEquals("검색어를 입력하세요.", ShadowToast.getTextOfLatestToast());

		glosee.findViewById(R.id.btnInterpret).performClick();
		assertEquals(View.VISIBLE, glosee.findViewById(R.id.loInterpretor).getVisibility());
		glosee.findViewById(R.id.btnInterpretClose).performClick();
		assertEquals(View.GONE, glosee.findViewById(R.id.loInterpretor).getVisibility());
		// goBack is recorded only when the view reports that it can go back.
		web(R.id.web1).setCanGoBack(true);
		glosee.findViewById(R.id.btnBack).performClick();
		assertEquals(1, web(R.id.web1).getGoBackInvocations());
		glosee.findViewById(R.id.btnHome).performClick();
		assertTrue(glosee.isFinishing());
	}
}
