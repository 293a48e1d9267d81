/*
 * Drives the Update screen under Robolectric, with every HTTP request going through a
 * ContentServer started before each test and stopped after it. Each test opens Update with a url
 * and size extra and checks one outcome: the download handed to the package installer, a failed
 * download alerting, or back asking before cancelling.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	static final String URL = "http://files.example/download/corpusenglish.apk";
	ContentServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	Update open(String url, int size) {
		return TestSupport.open(Update.class, intent(Update.class).putExtra("url", url).putExtra("size", size));
	}

	@SuppressWarnings("removal")
	@Test
	public void downloadShowsProgressThenHandsTheFileToTheInstaller() throws Exception {
		// Saved so the finally block can restore it, or later tests in this JVM would have
		// System.exit turned into exceptions.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() { // Update ends the app with System.exit
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
			@Override public void checkPermission(java.security.Permission p) { }
		});
		try {
			Update update = open(URL, 234); // the size of the stand-in's update file
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			// After the download thread ends, its result runs on the main looper, so idling there
			// reaches the exit, which the manager above throws as a SecurityException.
			update.downloadThread.join(5000);
			try {
				ShadowLooper.idleMainLooper();
				fail("no exit");
			} catch (SecurityException expected) {
			}
			// A size extra of 234 that matches the bytes served makes the counter read done / size
			// = percent, here 100%.
			assertEquals("234 / 234 = 100%", ((TextView) update.findViewById(R.id.textInfo)).getText().toString());
			Intent install = nextStarted(update);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			String file = install.getData().getPath();
			assertTrue(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8").startsWith("CORPUS ENGLISH UPDATE"));
			assertTrue(update.isFinishing());
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void failedDownloadAlertsAndCloses() {
		Update update = open("http://files.example/download/none.apk", 100);
		// With the server stopped right after opening, nothing listens on the proxy port, so the
		// download fails.
		server.stop();
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		AlertDialog alert = waitForAlert();
		assertEquals("업데이트 파일을 내려받지 못했습니다.", message(alert));
		press(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(update.isFinishing());
	}

	@Test
	public void backAsksBeforeCancelling() {
		Update update = open(URL, 215);
		update.onBackPressed();
		AlertDialog ask = waitForAlert();
		assertEquals("업데이트를 취소하시겠습니까?", message(ask));
		// Negative only dismisses the question and leaves the download screen open.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(update.isFinishing());
		update.onBackPressed();
		press(waitForAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(update.isFinishing());
	}
}
