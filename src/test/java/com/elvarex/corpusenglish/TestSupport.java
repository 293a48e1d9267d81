package com.elvarex.corpusenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Shared steps of the tests: the stand-in server, waiting for the app's threads, dialogs. */
class TestSupport {
	static ContentServer startServer() throws Exception {
		AppUtil.isBlocked = false;
		AppUtil.isLoaded = false;
		AppUtil.mainActivity = null;
		AppUtil.searchActivity = null;
		return new ContentServer(0).useAsProxy();
	}

	static final String DATA_DB = "/data/data/com.elvarex.corpusenglish/databases/data.db";

	/** Puts the bundled data where Main copies it on start, for screens opened on their own. */
	static void installData() throws Exception {
		new File(DATA_DB).getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("intro.mpg")) {
			Files.copy(in, new File(DATA_DB).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A server of the test's own that gives init.php the given answer (the stand-in always refuses). */
	static HttpServer answerInit(String answer) throws Exception {
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] body = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		own.start();
		System.setProperty("http.proxyPort", String.valueOf(own.getAddress().getPort()));
		return own;
	}

	/** Runs the main looper until the condition holds, for the answers of the app's threads. */
	static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		throw new AssertionError("timed out");
	}

	/** The alert in front, not a progress dialog. */
	static AlertDialog waitForAlert() {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static String className(Intent i) {
		return i.getComponent().getClassName();
	}

	/** The item page a screen shows in its webItem, or "" before the first. */
	static String page(Activity a) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.webItem)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	static void waitForPage(Activity a, String text) {
		idleUntil(() -> page(a).contains(text));
	}

	/** A press of the screen's prev or next button, then the item page that it turns to. */
	static void turn(Activity a, int button, String text) {
		a.findViewById(button).performClick();
		waitForPage(a, text);
	}

	/** The hidden media page calls the player's CorpusMedia bridge, whose answer comes 333 ms later. */
	static void mediaPage(Activity a, String call) throws Exception {
		Object bridge = shadowOf((WebView) a.findViewById(R.id.webmp3)).getJavascriptInterface("CorpusMedia");
		java.lang.reflect.Method m = bridge.getClass().getMethod(call);
		m.setAccessible(true);
		m.invoke(bridge);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** The list laid out, so that its rows exist as a user sees them. */
	static ListView rows(Activity a, int id) {
		ListView list = a.findViewById(id);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** After the next layout, {@code top} lies over the whole of {@code under}, hiding it behind its background. */
	static boolean covers(View top, View under) {
		ShadowLooper.idleMainLooper();
		Rect t = new Rect(), u = new Rect();
		top.getGlobalVisibleRect(t);
		under.getGlobalVisibleRect(u);
		return top.isShown() && top.getBackground() != null && t.contains(u);
	}

	static void swipe(View v, float fromX, float toX, float fromY, float toY) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
