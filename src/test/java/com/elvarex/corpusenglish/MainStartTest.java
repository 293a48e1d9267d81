/*
 * Tests for Main's start-up, which copies the bundled database to DATA_DB, posts to /app/init.php
 * and acts on the answer: a payment refusal that blocks the app, a denied phone, a trial notice,
 * an optional or required update, or an unreachable server. answerInit starts an own HttpServer
 * that answers with the given body. config() builds that body as a CRLF followed by encrypted
 * CRLF-separated lines: the update line, search URL, mode, data URL, player URL and two scripts,
 * and the trial test maps each line to its static field.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	ContentServer server;
	HttpServer own;

	@Before
	public void start() throws Exception {
		server = startServer();
		// The URLs are static, so they are cleared here; the trial test then sees only what its
		// answer sets.
		SearchWord.searchUrl = "";
		MediaStreamController.urlPrefix = "";
	}

	@After
	public void stop() {
		server.stop();
		if (own != null)
			own.stop(0);
	}

	@Test
	public void startCopiesTheDataAndTheUncancelableRefusalBlocksTheMenusAndOpensThePayPage() {
		// Deleting the database file forces the copy from the assets.
		new File(DATA_DB).delete();
		Main main = open(Main.class, intent(Main.class));
		AlertDialog refusal = waitForAlert();
		assertEquals("결제가 필요합니다. 결제 안내 화면으로 이동합니다.", message(refusal));
		// The body starts with the version fields and then the phone; info carries the model
		// followed by a URL-encoded tab.
		assertTrue(server.lastBody.get("/app/init.php").startsWith("ver1=1&ver2=1.0&phone="));
		assertTrue(server.lastBody.get("/app/init.php").contains("&info=MODEL%09"));
		SQLiteDatabase data = SQLiteDatabase.openDatabase(DATA_DB, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = data.rawQuery("SELECT count(*) FROM patterns", null);
		c.moveToFirst();
		assertTrue(c.getInt(0) > 0);
		c.close();
		data.close();

		// A touch outside the dialog does not close it, because the refusal cannot be cancelled.
		refusal.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(refusal.isShowing());
		// The button sets isBlocked and opens ItemAbout; after that a menu click starts nothing.
		press(refusal, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(AppUtil.isBlocked);
		assertEquals(ItemAbout.class.getName(), className(nextStarted(main)));
		assertTrue(main.isFinishing());
		main.findViewById(R.id.btnMenuMain01).performClick();
		assertNull(nextStarted(main));
	}

	@Test
	public void failedCopyLeavesTheAppsAssetsOpen() throws Exception {
		new File(DATA_DB).delete();
		// A folder where the data file should go makes the copy fail; afterwards an asset can
		// still be opened, so the copy leaves the asset manager open.
		new File(DATA_DB, "busy").mkdirs(); // a folder where the data file goes: the copy fails
		try {
			Main main = open(Main.class, intent(Main.class));
			assertEquals("데이터베이스 파일 열기 실패", ShadowToast.getTextOfLatestToast());
			main.getAssets().open("html/introduce.html").close();
		} finally {
			// Removed in finally, so later tests can copy the database again.
			new File(DATA_DB, "busy").delete();
			new File(DATA_DB).delete();
		}
	}

	@Test
	public void unreachableServerShowsTheInitError() {
		// own is not set here either, so no request gets an answer.
		server.stop(); // nothing listens behind the proxy now
		Main main = open(Main.class, intent(Main.class));
		AlertDialog error = waitForAlert();
		assertEquals("서버에 연결할 수 없습니다. 잠시 후 다시 실행해 주세요.", message(error));
		press(error, AlertDialog.BUTTON_NEUTRAL);
		// A server error does not block the app and starts no screen.
		assertFalse(AppUtil.isBlocked);
		assertNull(nextStarted(main));
	}

	@Test
	public void deniedPhoneIsToldSoAndClosed() throws Exception {
		// The answer holds only the line after the CRLF, with no encrypted config.
		own = answerInit("\r\nDENY");
		Main main = open(Main.class, intent(Main.class));
		AlertDialog deny = waitForAlert();
		assertEquals("사용이 허가되지 않은 전화기입니다.", message(deny));
		press(deny, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertNull(nextStarted(main));
	}

	static String config(String update, String mode) throws Exception {
		return "\r\n" + AesCrypto.encrypt(update + "\r\nhttp://search.example/s.php\r\n" + mode
				+ "\r\nhttp://search.example/data.php\r\nhttp://media.example/player.php\r\nstep1()\r\nstep2()");
	}

	@Test
	public void trialConfigSetsTheUrlsAndScriptsAndShowsTheNotice() throws Exception {
		own = answerInit(config("", "TRIAL"));
		open(Main.class, intent(Main.class));
		assertEquals("체험판으로 사용 중입니다.", message(waitForAlert()));
		assertEquals("http://search.example/s.php", SearchWord.searchUrl);
		assertEquals("http://search.example/data.php", SearchWord.dataUrl);
		assertEquals("http://media.example/player.php", MediaStreamController.urlPrefix);
		assertEquals("step1()", SearchWord.transKwdScript);
		assertEquals("step2()", SearchWord.transKwdStepScript);
		assertFalse(AppUtil.isBlocked);
	}

	@Test
	public void updateLineAsksAndOpensTheUpdate() throws Exception {
		// The update line is tab-separated: the mode, a size that becomes the "size" extra, and a
		// URL that becomes the "url" extra.
		own = answerInit(config("ASK\t2048\thttp://files.example/download/corpusenglish.apk", "OK"));
		Main main = open(Main.class, intent(Main.class));
		AlertDialog ask = waitForAlert();
		assertEquals("새 버전이 있습니다. 업데이트하시겠습니까?", message(ask));
		press(ask, AlertDialog.BUTTON_POSITIVE);
		Intent update = nextStarted(main);
		assertEquals(Update.class.getName(), className(update));
		assertEquals(2048, update.getIntExtra("size", 0));
		assertEquals("http://files.example/download/corpusenglish.apk", update.getStringExtra("url"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void requiredUpdateOnlyConfirms() throws Exception {
		own = answerInit(config("MUST\t10\thttp://files.example/download/corpusenglish.apk", "OK"));
		Main main = open(Main.class, intent(Main.class));
		AlertDialog must = waitForAlert();
		assertEquals("새 버전이 있습니다. 업데이트를 시작합니다.", message(must));
		// A required update hides the negative button, so the user can only go on.
		assertEquals(View.GONE, must.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		press(must, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Update.class.getName(), className(nextStarted(main)));
	}
}
