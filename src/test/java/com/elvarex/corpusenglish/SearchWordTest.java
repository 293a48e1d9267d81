/*
 * Tests SearchWord's expression search, translation steps, word search and per-mode history
 * against a local ContentServer. start sets the static search and data URLs and the two
 * translation scripts, and empties the history table. Translation and dictionary lookups run
 * through the hidden WebView web2: the activity loads a page there, then runs a script once the
 * page has finished, and the script's result comes back through the METACUS JsBridge.
 * translatePage and dictionaryPage replay that path with timed looper idles, because the shadow
 * WebView never finishes a page by itself.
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
import android.widget.TextView;

import contentserver.ContentServer;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SearchWordTest {
	ContentServer server;
	SearchWord search;

	@Before
	public void start() throws Exception {
		server = startServer();
		// as init's answer sets them
		SearchWord.searchUrl = "http://search.example/corpus.php";
		SearchWord.dataUrl = "http://search.example/data.php";
		SearchWord.transKwdScript = "getTrans()";
		SearchWord.transKwdStepScript = "getTransStep()";
		new ConfigDatabase(org.robolectric.RuntimeEnvironment.getApplication()).execSql("DELETE FROM corpus_search");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Mode 0 gives the expression search and mode 1 the word search, as the tests below use them.
	 * The extra is put as a short, so the cast matters.
	 */
	SearchWord open(String kwd, boolean korean, short mode) {
		return TestSupport.open(SearchWord.class, intent(SearchWord.class).putExtra("kwd", kwd).putExtra("lang", korean)
				.putExtra("mode", mode));
	}

	ListView results() {
		return rows(search, R.id.listResult);
	}

	/**
	 * Each result row is a HashMap of string fields, such as type, eng and kor.
	 */
	@SuppressWarnings("unchecked")
	String row(int i, String field) {
		return ((HashMap<String, String>) results().getItemAtPosition(i)).get(field);
	}

	ShadowWebView trans() {
		return shadowOf((WebView) search.findViewById(R.id.web2));
	}

	/** The hidden page finishes loading, waits, runs the script and answers through METACUS.getTransKwd. */
	void translatePage(String script, String answer) throws Exception {
		// Idling 300 ms lets the delayed load happen. The page finish is then fired by hand, and
		// after a further 1000 ms the script must be the last loaded javascript: URL before the
		// answer is handed in.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		WebView web2 = search.findViewById(R.id.web2);
		trans().getWebViewClient().onPageFinished(web2, trans().getLastLoadedUrl());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("javascript:" + script, trans().getLastLoadedUrl());
		((SearchWord.JsBridge) trans().getJavascriptInterface("METACUS")).getTransKwd(answer);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void expressionSearchListsEveryRowTypeSpeaksAndOpensGlosee() {
		search = open("hungry", false, (short) 0);
		idleUntil(() -> results().getAdapter() != null);
		// An English keyword (lang false) is sent with type ek; the Korean search below sends type
		// ke.
		assertEquals("kwd=hungry&mode=corpus2&type=ek", server.lastBody.get("/corpus.php"));
		// The four rows carry types 0, 3, 4 and 1 in that order; the type 4 row shows its phonetic
		// text in text3.
		assertEquals(4, results().getCount());
		assertEquals("0", row(0, "type"));
		assertEquals("3", row(1, "type"));
		assertEquals("4", row(2, "type"));
		assertEquals("/ɑːr juː ˈhʌŋɡri/", ((TextView) results().getChildAt(2).findViewById(R.id.text3)).getText());
		assertEquals("1", row(3, "type"));

		// Tapping rows: the type 3 row starts nothing, the type 0 row speaks its English, and the
		// type 1 row opens ItemGlosee with the keyword and eng 1.
		results().performItemClick(results().getChildAt(1), 1, 1); // a text row does nothing
		assertNull(nextStarted(search));
		results().performItemClick(results().getChildAt(0), 0, 0);
		assertEquals("I'm hungry.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		results().performItemClick(results().getChildAt(3), 3, 3);
		Intent glosee = nextStarted(search);
		assertEquals(ItemGlosee.class.getName(), className(glosee));
		assertEquals("hungry", glosee.getStringExtra("kwd"));
		assertEquals(1, glosee.getIntExtra("eng", 0));

		// Back hides the results and shows the history layout again.
		search.onBackPressed();
		assertTrue(search.findViewById(R.id.layoutItem).isShown());
		assertEquals(View.GONE, results().getVisibility());
	}

	@Test
	public void translationStepsAddTheTranslatedRows() throws Exception {
		search = open("배고파", true, (short) 0);
		idleUntil(() -> results().getAdapter() != null);
		assertEquals(2, results().getCount());
		assertEquals("kwd=%EB%B0%B0%EA%B3%A0%ED%8C%8C&mode=corpus2&type=ke", server.lastBody.get("/corpus.php"));
		// The first translator page is loaded 300 ms after the results, with the keyword in its
		// URL fragment for a Korean-to-English translation.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("http://translate.google.co.kr/m/translate?hl=ko#ko/en/배고파", trans().getLastLoadedUrl());
		// The first answer is inserted at the top as a type 2 row that pairs the translation with
		// the keyword, making 3 rows.
		translatePage("getTrans()", "hungry");
		assertEquals("2", row(0, "type"));
		assertEquals("hungry", row(0, "eng"));
		assertEquals("배고파", row(0, "kor"));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("http://translate.naver.com/#/ko/en/배고파", trans().getLastLoadedUrl());
		// The second page runs the step script, then the plain script. Its second answer is sent
		// to a third page as a Japanese-to-English translation, and that result is joined to the
		// step answer with "; " in a new row 1, making 4 rows.
		translatePage("getTransStep()", "starving");
		translatePage("getTrans()", "お腹すいた");
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("http://translate.google.co.kr/m/translate?hl=ko#ja/en/お腹すいた", trans().getLastLoadedUrl());
		translatePage("getTrans()", "I'm hungry");
		assertEquals("I'm hungry; starving", row(1, "eng"));
		assertEquals(4, results().getCount());
	}

	@Test
	public void emptyKeywordAndEmptyOrFailedAnswersAreToldByToast() {
		// Three failures in a row: an empty keyword is refused at once, an unknown word gives the
		// no-results toast, and with the server stopped the request gives the connection-failure
		// toast.
		search = open("", false, (short) 0);
		EditText kwd = search.findViewById(R.id.edtKwd);
		kwd.requestFocus();
		search.findViewById(R.id.btnOK).performClick();
		assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		kwd.setText("zebra");
		search.findViewById(R.id.btnOK).performClick();
		idleUntil(() -> "검색 결과가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
		kwd.setText("hungry");
		search.findViewById(R.id.btnOK).performClick();
		idleUntil(() -> "인터넷 연결에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Returns an empty string until the word page has had data loaded, so contains checks simply
	 * fail instead of throwing.
	 */
	String wordPage() {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) search.findViewById(R.id.webWord)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	/**
	 * Waits until web2 has been sent to the dictionary site, then fires its page finish. 300 ms
	 * later the injected script, which ends by calling word on METACUS, must be the last load, and
	 * the words are handed in as tab-separated lines.
	 */
	void dictionaryPage(String words) {
		idleUntil(() -> String.valueOf(trans().getLastLoadedUrl()).startsWith("http://m.endic.naver.com/"));
		trans().getWebViewClient().onPageFinished((WebView) search.findViewById(R.id.web2), trans().getLastLoadedUrl());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(trans().getLastLoadedUrl().endsWith("window.METACUS.word(str);"));
		((SearchWord.JsBridge) trans().getJavascriptInterface("METACUS")).word(words);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wordSearchFillsTheWordPageAndPostsTheWords() {
		search = open("apple", false, (short) 1);
		dictionaryPage("apple\t사과\nred apple\t빨간 사과\n");
		// The page holds plain tab-separated lines and, for each pair in the answer, a span with
		// the word followed by its meaning.
		assertTrue(wordPage().contains("apple\t사과, 사과나무\npineapple\t파인애플"));
		assertTrue(wordPage().contains("<span class=word>red apple</span><br>빨간 사과<br>"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.webWord).getVisibility());
		// The answer text is posted to the server unchanged, and that post happens after the page
		// is shown.
		idleUntil(() -> server.posted.contains("apple\t사과\nred apple\t빨간 사과\n"));
	}

	@Test
	public void wordSearchWithoutWordsShowsTheEmptyPage() {
		search = open("zebra", false, (short) 1);
		// An empty answer loads the empty-word asset page and posts nothing.
		dictionaryPage("");
		assertEquals("file:///android_asset/html/word_empty.html",
				shadowOf((WebView) search.findViewById(R.id.webWord)).getLastLoadedUrl());
		assertTrue(server.posted.isEmpty());
	}

	ListView history() {
		return rows(search, R.id.listItem);
	}

	@SuppressWarnings("unchecked")
	String historyRow(int i) {
		return ((HashMap<String, String>) history().getItemAtPosition(i)).get("text1");
	}

	/**
	 * History is stored per search mode. Three searches, hungry, thank and hungry, leave two rows,
	 * thank then hungry: the repeated keyword neither adds a row nor moves its earlier one.
	 */
	@Test
	public void historyIsKeptPerModeNewestFirstAndOnce() {
		search = open("", false, (short) 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.textMsg).getVisibility());
		EditText kwd = search.findViewById(R.id.edtKwd);
		for (String k : new String[] { "hungry", "thank", "hungry" }) {
			kwd.requestFocus();
			kwd.setText(k);
			search.findViewById(R.id.btnOK).performClick();
			// Each search waits for the results to show, then goes back so the next keyword is
			// typed on the history screen.
			idleUntil(() -> results().getVisibility() == View.VISIBLE);
			search.onBackPressed();
		}
		assertEquals(View.VISIBLE, search.findViewById(R.id.layoutItem).getVisibility());
		assertEquals(2, history().getCount());
		assertEquals("thank", historyRow(0));
		assertEquals("hungry", historyRow(1));

		kwd.setText("other");
		// With other text typed, choosing a history row asks first; confirming replaces the
		// keyword with the row's text.
		history().performItemClick(history().getChildAt(1), 1, 1);
		press(waitForAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("hungry", kwd.getText().toString());

		((android.widget.RadioButton) search.findViewById(R.id.radio2)).setChecked(true);
		// Mode 2 has no history of its own, so the empty message shows; switching back to mode 1
		// brings its two rows again.
		assertEquals(View.VISIBLE, search.findViewById(R.id.textMsg).getVisibility());
		((android.widget.RadioButton) search.findViewById(R.id.radio1)).setChecked(true);
		assertEquals(2, history().getCount());

		// Deleting all after confirming shows the empty message and makes the delete button
		// invisible, not gone.
		search.findViewById(R.id.btnDelete).performClick();
		press(waitForAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, search.findViewById(R.id.textMsg).getVisibility());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.btnDelete).getVisibility());
	}
}
