/*
 * Tests for the EngItemView screen, which posts key and param1 to the ContentServer test server to
 * fetch an item, shows it in webItem, moves backward and forward through the list passed in the
 * intent, and plays its audio in the webmp3 web view. A player request is the PLAYER URL plus an
 * AES-encrypted, URL-encoded src. mediaPage reports player events such as OnInit and OnComplete,
 * and the screen answers with javascript: calls. The server is started before each test and
 * stopped after it.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import contentserver.ContentServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {
	/**
	 * Must match the urlPrefix set below, so request() builds the same URL the screen loads.
	 */
	static final String PLAYER = "http://media.example/player.php";
	ContentServer server;
	EngItemView view;

	@Before
	public void start() throws Exception {
		server = startServer();
		// Static, so it is set before every test, in place of the init answer that would normally
		// set it.
		MediaStreamController.urlPrefix = PLAYER; // as init's answer sets it
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Each key becomes a row map under "key"; pos picks the starting row, whose key is also sent
	 * on its own. The list is a serializable ArrayList of HashMaps, so it travels as an extra.
	 */
	static EngItemView openItem(int pos, String... keys) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String k : keys) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("key", k);
			list.add(row);
		}
		Intent i = intent(EngItemView.class).putExtra("title", "Patterns").putExtra("ukey", "pattern")
				.putExtra("key", keys[pos]).putExtra("pos", pos).putExtra("list", list);
		return open(EngItemView.class, i);
	}

	ShadowWebView web(int id) {
		return shadowOf((WebView) view.findViewById(id));
	}

	ImageButton button(int id) {
		return view.findViewById(id);
	}

	static String request(String plain) throws Exception {
		// The whole URL is compared, so this works only while AesCrypto.encrypt returns the same
		// text for the same input.
		return PLAYER + "?get=1&src=" + URLEncoder.encode(AesCrypto.encrypt(plain), "UTF-8");
	}

	@Test
	public void fetchesTheItemAndWalksThroughTheList() {
		view = openItem(0, "p101", "p102", "p103");
		waitForPage(view, "I want to ~");
		// lastBody maps each request path to the body of the last request sent there.
		assertEquals("key=pattern&param1=p101", server.lastBody.get("/mobile/get.php"));
		// The first item has no previous item.
		assertFalse(button(R.id.btnPrev).isEnabled());
		turn(view, R.id.btnNext, "May I ~?");
		turn(view, R.id.btnNext, "Can you ~?");
		// On the last of three items Next is disabled, and Prev is enabled.
		assertFalse(button(R.id.btnNext).isEnabled());
		assertTrue(button(R.id.btnPrev).isEnabled());
	}

	@Test
	public void horizontalSwipeTurnsToTheEnabledNeighbour() {
		view = openItem(0, "p101", "p102");
		waitForPage(view, "I want to ~");
		WebView item = view.findViewById(R.id.webItem);
		// Arguments are start x, end x, start y, end y. This one moves 200 to the right, but the
		// first item has no previous item, so nothing turns.
		swipe(item, 100, 300, 100, 110); // rightwards at the first item: previous is disabled
		// 60 across and 100 down counts as vertical, so nothing turns.
		swipe(item, 300, 240, 100, 200); // more vertical than horizontal
		// A full second gives any load that was wrongly started time to finish before the page is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(page(view).contains("I want to ~"));
		// Leftward turns to the next item, and rightward then turns back.
		swipe(item, 300, 100, 100, 110);
		waitForPage(view, "May I ~?");
		swipe(item, 100, 300, 100, 110);
		waitForPage(view, "I want to ~");
	}

	@Test
	public void failedFirstItemClosesTheScreenAfterTheAlert() {
		// The server has no item for "missing". When the first item fails, the alert's button
		// closes the screen.
		view = openItem(0, "missing", "p101");
		android.app.AlertDialog alert = waitForAlert();
		assertEquals("인터넷 연결에 실패했습니다.", message(alert));
		press(alert, android.app.AlertDialog.BUTTON_NEUTRAL);
		assertTrue(view.isFinishing());
	}

	@Test
	public void unreachableServerIsToldByAnAlert() {
		// With the server stopped before the screen opens, the connection fails and a different
		// message is shown.
		server.stop();
		view = openItem(0, "p101");
		assertEquals("서버 응답이 없습니다.", message(waitForAlert()));
	}

	@Test
	public void failedLaterItemKeepsTheShownItem() {
		view = openItem(0, "p101", "missing");
		waitForPage(view, "I want to ~");
		// When a later item fails, the shown item stays, and Next stays enabled so it can be tried
		// again.
		button(R.id.btnNext).performClick();
		android.app.AlertDialog alert = waitForAlert();
		press(alert, android.app.AlertDialog.BUTTON_NEUTRAL);
		assertFalse(alert.isShowing());
		assertFalse(view.isFinishing());
		assertTrue(page(view).contains("I want to ~"));
		assertTrue(button(R.id.btnNext).isEnabled());
	}

	@Test
	public void webPlayerLoadsTheEncryptedRequestAndFollowsThePage() throws Exception {
		view = openItem(0, "p101", "p102");
		waitForPage(view, "I want to ~");
		button(R.id.btnPlay).performClick();
		// The plain request is newline-separated lines with an empty param2, and Play stays
		// disabled while it runs.
		assertEquals(request("key=patternsound\nparam1=p101\nparam2="), web(R.id.webmp3).getLastLoadedUrl());
		assertFalse(button(R.id.btnPlay).isEnabled());
		// The player page's OnInit makes the screen start playback with ce_play().
		mediaPage(view, "OnInit");
		assertEquals("javascript:ce_play()", web(R.id.webmp3).getLastLoadedUrl());
		button(R.id.btnPause).performClick();
		assertEquals("javascript:ce_pause()", web(R.id.webmp3).getLastLoadedUrl());
		assertTrue(button(R.id.btnPlay).isEnabled());
		assertTrue(button(R.id.btnStop).isEnabled());
		button(R.id.btnStop).performClick();
		assertEquals("javascript:ce_stop()", web(R.id.webmp3).getLastLoadedUrl());
		assertFalse(button(R.id.btnStop).isEnabled());

		turn(view, R.id.btnNext, "May I ~?");
		// Coming back to the item blanks the player page, so Play loads the request again instead
		// of resuming.
		turn(view, R.id.btnPrev, "I want to ~"); // the same track again, on a blanked page
		button(R.id.btnPlay).performClick();
		assertEquals(request("key=patternsound\nparam1=p101\nparam2="), web(R.id.webmp3).getLastLoadedUrl());
	}

	@Test
	public void countedPlaysThenRepeatModeGoesOnToTheNextItem() throws Exception {
		view = openItem(0, "p101", "p102");
		waitForPage(view, "I want to ~");
		((Button) view.findViewById(R.id.btnLoop)).performClick();
		view.findViewById(R.id.btnAutoNext).performClick();
		// Repeat mode is on and the automatic next mode is picked from the list. The first
		// completion replays the track; after the third the screen turns to the next item and
		// requests that item's track.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		button(R.id.btnPlay).performClick();
		mediaPage(view, "OnInit");
		mediaPage(view, "OnComplete");
		assertEquals("javascript:ce_stop(); ce_play();", web(R.id.webmp3).getLastLoadedUrl());
		mediaPage(view, "OnComplete");
		mediaPage(view, "OnComplete");
		waitForPage(view, "May I ~?");
		// Polls until the second item's request is loaded; request() throws a checked exception,
		// so the lambda catches it.
		idleUntil(() -> {
			try {
				return request("key=patternsound\nparam1=p102\nparam2=").equals(web(R.id.webmp3).getLastLoadedUrl());
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void incomingCallStopsTheWebPlayer() throws Exception {
		view = openItem(0, "p101");
		waitForPage(view, "I want to ~");
		button(R.id.btnPlay).performClick();
		mediaPage(view, "OnInit");
		TelephonyManager phone = (TelephonyManager) view.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call state reaches the screen's phone listener, which stops the player and
		// enables Play again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0101234567");
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:ce_stop()", web(R.id.webmp3).getLastLoadedUrl());
		assertTrue(button(R.id.btnPlay).isEnabled());
	}
}
